/*
 * Supplies the EvidenceService type by passing a MockEvidenceService and a MockRequestLog to
 * MockBindings.INSTANCE.evidenceService. Consumers that ask for EvidenceService receive whatever
 * that method builds from the mock service and the request log.
 */
package com.velbero.csj;

import com.velbero.csj.data.EvidenceService;
import com.velbero.csj.mock.MockEvidenceService;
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
public final class MockBindings_EvidenceServiceFactory implements Factory<EvidenceService> {
  private final Provider<MockEvidenceService> mockProvider;

  private final Provider<MockRequestLog> requestsProvider;

  private MockBindings_EvidenceServiceFactory(Provider<MockEvidenceService> mockProvider,
      Provider<MockRequestLog> requestsProvider) {
    this.mockProvider = mockProvider;
    this.requestsProvider = requestsProvider;
  }

  // Both providers are resolved on every call, the mock service first and then the request log.
  @Override
  public EvidenceService get() {
    return evidenceService(mockProvider.get(), requestsProvider.get());
  }

  public static MockBindings_EvidenceServiceFactory create(
      Provider<MockEvidenceService> mockProvider, Provider<MockRequestLog> requestsProvider) {
    return new MockBindings_EvidenceServiceFactory(mockProvider, requestsProvider);
  }

  // Throws NullPointerException instead of returning null when MockBindings yields no service.
  public static EvidenceService evidenceService(MockEvidenceService mock,
      MockRequestLog requests) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.evidenceService(mock, requests));
  }
}
