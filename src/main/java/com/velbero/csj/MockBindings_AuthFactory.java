/*
 * Produces a MockAuthStore by handing a Context and a MockRequestLog to
 * MockBindings.INSTANCE.auth, resolving both from providers on every get().
 */
package com.velbero.csj;

import android.content.Context;

import com.velbero.csj.auth.MockAuthStore;
import com.velbero.csj.mock.MockRequestLog;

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
public final class MockBindings_AuthFactory implements Factory<MockAuthStore> {
  private final Provider<Context> contextProvider;

  private final Provider<MockRequestLog> requestsProvider;

  private MockBindings_AuthFactory(Provider<Context> contextProvider,
      Provider<MockRequestLog> requestsProvider) {
    this.contextProvider = contextProvider;
    this.requestsProvider = requestsProvider;
  }

  // Nothing is cached here: every call resolves both dependencies again and asks MockBindings for
  // a store.
  @Override
  public MockAuthStore get() {
    return auth(contextProvider.get(), requestsProvider.get());
  }

  public static MockBindings_AuthFactory create(Provider<Context> contextProvider,
      Provider<MockRequestLog> requestsProvider) {
    return new MockBindings_AuthFactory(contextProvider, requestsProvider);
  }

  // checkNotNullFromProvides throws NullPointerException if MockBindings returns null, so callers
  // never receive a null store.
  public static MockAuthStore auth(Context context, MockRequestLog requests) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.auth(context, requests));
  }
}
