/*
 * Fills five fields of a MainActivity from providers. The create method stores the providers, and
 * injectMembers pulls one value from each and writes it straight into the activity. The static
 * inject methods can also be used on their own, one field at a time.
 */
package com.velbero.csj;

import com.velbero.csj.auth.AuthRuntime;
import com.velbero.csj.auth.MockAuthStore;
import com.velbero.csj.data.EvidenceRepository;
import com.velbero.csj.mock.MockEvidenceService;
import com.velbero.csj.mock.MockRequestLog;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<MockAuthStore> authProvider;

  private final Provider<AuthRuntime> remoteAuthProvider;

  private final Provider<EvidenceRepository> repositoryProvider;

  private final Provider<MockEvidenceService> mockServiceProvider;

  private final Provider<MockRequestLog> mockRequestsProvider;

  // Private; instances come only from create.
  private MainActivity_MembersInjector(Provider<MockAuthStore> authProvider,
      Provider<AuthRuntime> remoteAuthProvider, Provider<EvidenceRepository> repositoryProvider,
      Provider<MockEvidenceService> mockServiceProvider,
      Provider<MockRequestLog> mockRequestsProvider) {
    this.authProvider = authProvider;
    this.remoteAuthProvider = remoteAuthProvider;
    this.repositoryProvider = repositoryProvider;
    this.mockServiceProvider = mockServiceProvider;
    this.mockRequestsProvider = mockRequestsProvider;
  }

  // Fields are set in a fixed order, auth first and the mock request log last; a provider that
  // throws stops the run and leaves the later fields unset. Each get() runs per injection, so
  // whether instances are shared depends on the providers.
  @Override
  public void injectMembers(MainActivity instance) {
    injectAuth(instance, authProvider.get());
    injectRemoteAuth(instance, remoteAuthProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectMockService(instance, mockServiceProvider.get());
    injectMockRequests(instance, mockRequestsProvider.get());
  }

  // Builds a new injector on every call; nothing is cached.
  public static MembersInjector<MainActivity> create(Provider<MockAuthStore> authProvider,
      Provider<AuthRuntime> remoteAuthProvider, Provider<EvidenceRepository> repositoryProvider,
      Provider<MockEvidenceService> mockServiceProvider,
      Provider<MockRequestLog> mockRequestsProvider) {
    return new MainActivity_MembersInjector(authProvider, remoteAuthProvider, repositoryProvider, mockServiceProvider, mockRequestsProvider);
  }

  // Plain field assignment with no null check, so the target field in MainActivity must be visible
  // from this package, and a null argument is stored as is.
  public static void injectAuth(MainActivity instance, MockAuthStore auth) {
    instance.auth = auth;
  }

  public static void injectRemoteAuth(MainActivity instance, AuthRuntime remoteAuth) {
    instance.remoteAuth = remoteAuth;
  }

  public static void injectRepository(MainActivity instance, EvidenceRepository repository) {
    instance.repository = repository;
  }

  public static void injectMockService(MainActivity instance, MockEvidenceService mockService) {
    instance.mockService = mockService;
  }

  public static void injectMockRequests(MainActivity instance, MockRequestLog mockRequests) {
    instance.mockRequests = mockRequests;
  }
}
