/*
 * Returns a SmilProvider from PreferencesModule.smilProviders, which needs no other dependencies.
 * get() goes through the static helper, which throws a NullPointerException instead of returning
 * null if the module yields nothing.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.player.SmilProvider;

public final class PreferencesModule_SmilProvidersFactory implements Factory<SmilProvider> {
  private final PreferencesModule module;

  public PreferencesModule_SmilProvidersFactory(PreferencesModule module) {
    this.module = module;
  }

  @Override
  public SmilProvider get() {
    return smilProviders(module);
  }

  public static PreferencesModule_SmilProvidersFactory create(PreferencesModule module) {
    return new PreferencesModule_SmilProvidersFactory(module);
  }

  public static SmilProvider smilProviders(PreferencesModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.smilProviders());
  }
}
