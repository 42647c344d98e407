/*
 * Produces an EvidenceDatabase by passing the provided Context to MockBindings.INSTANCE.database
 * each time get() is called.
 */
package com.velbero.csj;

import android.content.Context;

import com.velbero.csj.data.EvidenceDatabase;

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
public final class MockBindings_DatabaseFactory implements Factory<EvidenceDatabase> {
  private final Provider<Context> contextProvider;

  private MockBindings_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EvidenceDatabase get() {
    return database(contextProvider.get());
  }

  // Returns a new factory wrapping the given provider.
  public static MockBindings_DatabaseFactory create(Provider<Context> contextProvider) {
    return new MockBindings_DatabaseFactory(contextProvider);
  }

  // This static form works without a factory instance; a null result from MockBindings becomes a
  // NullPointerException rather than a null database.
  public static EvidenceDatabase database(Context context) {
    return Preconditions.checkNotNullFromProvides(MockBindings.INSTANCE.database(context));
  }
}
