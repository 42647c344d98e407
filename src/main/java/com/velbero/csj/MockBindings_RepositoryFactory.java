/*
 * Builds an EvidenceRepository by handing a Context, an EvidenceDatabase and an EvidenceService to
 * MockBindings.INSTANCE.repository. The database and service types are the same ones produced by
 * MockBindings_DatabaseFactory and MockBindings_EvidenceServiceFactory.
 */
package com.velbero.csj;

import android.content.Context;

import com.velbero.csj.data.EvidenceDatabase;
import com.velbero.csj.data.EvidenceRepository;
import com.velbero.csj.data.EvidenceService;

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
public final class MockBindings_RepositoryFactory implements Factory<EvidenceRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<EvidenceDatabase> databaseProvider;

  private final Provider<EvidenceService> serviceProvider;

  private MockBindings_RepositoryFactory(Provider<Context> contextProvider,
      Provider<EvidenceDatabase> databaseProvider, Provider<EvidenceService> serviceProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.serviceProvider = serviceProvider;
  }

  // Resolves the context, database and service in that order on every call; a failure in any
  // provider aborts the call before MockBindings is reached.
  @Override
  public EvidenceRepository get() {
    return repository(contextProvider.get(), databaseProvider.get(), serviceProvider.get());
  }

  public static MockBindings_RepositoryFactory create(Provider<Context> contextProvider,
      Provider<EvidenceDatabase> databaseProvider, Provider<EvidenceService> serviceProvider) {
    return new MockBindings_RepositoryFactory(contextProvider, databaseProvider, serviceProvider);
  }

  // A null result from MockBindings surfaces here as a NullPointerException, not as a null
  // repository.
  public static EvidenceRepository repository(Context context, EvidenceDatabase database,
      EvidenceService service) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.repository(context, database, service));
  }
}
