/*
 * Produces the AuthRuntime binding by passing the provided Context to
 * MockBindings.INSTANCE.remoteAuth on each get().
 */
package com.velbero.csj;

import android.content.Context;

import com.velbero.csj.auth.AuthRuntime;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MockBindings_RemoteAuthFactory implements Factory<AuthRuntime> {
  private final Provider<Context> contextProvider;

  private MockBindings_RemoteAuthFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthRuntime get() {
    return remoteAuth(contextProvider.get());
  }

  // Each call makes a new factory around the given Context provider.
  public static MockBindings_RemoteAuthFactory create(Provider<Context> contextProvider) {
    return new MockBindings_RemoteAuthFactory(contextProvider);
  }

  // Static entry point; a null from MockBindings becomes a NullPointerException, so the
  // AuthRuntime result is never null.
  public static AuthRuntime remoteAuth(Context context) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.remoteAuth(context));
  }
}
