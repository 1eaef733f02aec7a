/*
 * Factory for SyncNetworkManager. On every get it asks appProvider for the application and passes
 * it, with module, to the static syncProvides. That method calls module.syncProvides and throws if
 * the result is null. Each get builds a new manager, so sharing one comes only from the
 * DoubleCheck wrapper.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.player.PhygitalPlayerApplication;
import io.valnevo.network.SyncNetworkManager;

import javax.inject.Provider;

/**
 * Builds the SyncNetworkManager through the module; the component wraps this factory in DoubleCheck.
 */
public final class SyncModule_SyncProvidesFactory implements Factory<SyncNetworkManager> {
  private final SyncModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public SyncModule_SyncProvidesFactory(SyncModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public SyncNetworkManager get() {
    // appProvider is read on every get, not at construction.
    return syncProvides(module, appProvider.get());
  }

  public static SyncModule_SyncProvidesFactory create(SyncModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new SyncModule_SyncProvidesFactory(module, appProvider);
  }

  public static SyncNetworkManager syncProvides(SyncModule instance,
      PhygitalPlayerApplication app) {
    return Preconditions.checkNotNullFromProvides(instance.syncProvides(app));
  }
}
