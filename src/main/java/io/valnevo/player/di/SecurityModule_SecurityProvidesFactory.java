/*
 * Factory for Signature. On every get it asks appProvider for the application and hands it, with
 * module, to the static securityProvides. That method calls module.securityProvides and throws if
 * the result is null. Each get builds a new Signature, so a single shared instance comes only from
 * the DoubleCheck wrapper.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.player.PhygitalPlayerApplication;
import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

/**
 * Builds the Signature through the module; the component wraps this factory in DoubleCheck.
 */
public final class SecurityModule_SecurityProvidesFactory implements Factory<Signature> {
  private final SecurityModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public SecurityModule_SecurityProvidesFactory(SecurityModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Signature get() {
    // appProvider is read on every get, not at construction.
    return securityProvides(module, appProvider.get());
  }

  public static SecurityModule_SecurityProvidesFactory create(SecurityModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new SecurityModule_SecurityProvidesFactory(module, appProvider);
  }

  public static Signature securityProvides(SecurityModule instance,
      PhygitalPlayerApplication app) {
    return Preconditions.checkNotNullFromProvides(instance.securityProvides(app));
  }
}
