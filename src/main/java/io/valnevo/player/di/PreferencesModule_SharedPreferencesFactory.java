/*
 * Obtains the SharedPreferences object from PreferencesModule for the application read from its
 * provider. get() goes through the static helper, which applies checkNotNullFromProvides before
 * returning. Without outside caching each get() asks the module anew; the component caches it with
 * DoubleCheck, and both client identifiers and the kiosk activity draw on that one provider.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.player.PhygitalPlayerApplication;

import javax.inject.Provider;

public final class PreferencesModule_SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final PreferencesModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public PreferencesModule_SharedPreferencesFactory(PreferencesModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public SharedPreferences get() {
    return sharedPreferences(module, appProvider.get());
  }

  public static PreferencesModule_SharedPreferencesFactory create(PreferencesModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new PreferencesModule_SharedPreferencesFactory(module, appProvider);
  }

  public static SharedPreferences sharedPreferences(PreferencesModule instance,
      PhygitalPlayerApplication app) {
    return Preconditions.checkNotNullFromProvides(instance.sharedPreferences(app));
  }
}
