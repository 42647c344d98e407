/*
 * Supplies MockRequestLog from MockBindings.INSTANCE.mockRequests; the factory needs no inputs, so
 * one shared factory instance serves all callers.
 */
package com.velbero.csj;

import com.velbero.csj.mock.MockRequestLog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MockBindings_MockRequestsFactory implements Factory<MockRequestLog> {
  @Override
  public MockRequestLog get() {
    return mockRequests();
  }

  public static MockBindings_MockRequestsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MockRequestLog mockRequests() {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.mockRequests());
  }

  // The holder class loads on the first create() call, which gives a single, lazily built factory
  // without locking.
  private static final class InstanceHolder {
    static final MockBindings_MockRequestsFactory INSTANCE = new MockBindings_MockRequestsFactory();
  }
}
