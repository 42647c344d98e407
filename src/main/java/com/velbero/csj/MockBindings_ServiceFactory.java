/*
 * Produces the MockEvidenceService by passing the provided Context to
 * MockBindings.INSTANCE.service; this is the mock type that MockBindings_EvidenceServiceFactory
 * takes as input.
 */
package com.velbero.csj;

import android.content.Context;

import com.velbero.csj.mock.MockEvidenceService;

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
public final class MockBindings_ServiceFactory implements Factory<MockEvidenceService> {
  private final Provider<Context> contextProvider;

  private MockBindings_ServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  // Calls MockBindings afresh on every get(); this factory keeps no instance of its own.
  @Override
  public MockEvidenceService get() {
    return service(contextProvider.get());
  }

  public static MockBindings_ServiceFactory create(Provider<Context> contextProvider) {
    return new MockBindings_ServiceFactory(contextProvider);
  }

  // Throws NullPointerException if MockBindings returns null.
  public static MockEvidenceService service(Context context) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.service(context));
  }
}
