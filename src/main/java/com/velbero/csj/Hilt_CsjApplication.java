/*
 * Base class of CsjApplication in the form of Hilt's generated output: builds the Dagger component
 * with the application as its context, and injects the application before onCreate goes on.
 */
package com.velbero.csj;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Gives the application its singleton Dagger component and injects the application once.
 * componentManager wraps a supplier that builds DaggerCsjApplication_HiltComponents_SingletonC
 * with this application as the context module. generatedComponent hands out that component, and
 * onCreate injects before the rest of startup runs.
 */
public abstract class Hilt_CsjApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerCsjApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_CsjApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes first, so fields are set before Application.onCreate and any subclass code
    // after its super call.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag makes any later call a no-op, so the application is injected at most once.
    if (!injected) {
      injected = true;
      ((CsjApplication_GeneratedInjector) generatedComponent()).injectCsjApplication(UnsafeCasts.<CsjApplication>unsafeCast(this));
    }
  }
}
