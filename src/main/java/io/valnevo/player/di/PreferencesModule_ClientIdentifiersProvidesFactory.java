/*
 * Builds ClientIdentifiers from SharedPreferences: get() takes the preferences from its provider
 * and passes them to PreferencesModule.clientIdentifiersProvides through the static helper, which
 * throws if the module returns null. The factory keeps no result, so every get() calls the module
 * again. In the component it sits behind DoubleCheck, and its preferences provider is the cached
 * shared one.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.model.ClientIdentifiers;

import javax.inject.Provider;

public final class PreferencesModule_ClientIdentifiersProvidesFactory implements Factory<ClientIdentifiers> {
  private final PreferencesModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public PreferencesModule_ClientIdentifiersProvidesFactory(PreferencesModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public ClientIdentifiers get() {
    return clientIdentifiersProvides(module, sharedPreferencesProvider.get());
  }

  public static PreferencesModule_ClientIdentifiersProvidesFactory create(PreferencesModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new PreferencesModule_ClientIdentifiersProvidesFactory(module, sharedPreferencesProvider);
  }

  public static ClientIdentifiers clientIdentifiersProvides(PreferencesModule instance,
      SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(instance.clientIdentifiersProvides(sharedPreferences));
  }
}
