/*
 * Sets the single signature field of a KioskAutostartService. Each injectMembers call reads one
 * value from the stored provider and writes it through the static injectSignature setter, which
 * callers may also use directly with a value they already hold.
 */
package io.valnevo.player.autostart;

import dagger.MembersInjector;

import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

public final class KioskAutostartService_MembersInjector implements MembersInjector<KioskAutostartService> {
  private final Provider<Signature> signatureProvider;

  public KioskAutostartService_MembersInjector(Provider<Signature> signatureProvider) {
    this.signatureProvider = signatureProvider;
  }

  public static MembersInjector<KioskAutostartService> create(
      Provider<Signature> signatureProvider) {
    return new KioskAutostartService_MembersInjector(signatureProvider);
  }

  @Override
  public void injectMembers(KioskAutostartService instance) {
    injectSignature(instance, signatureProvider.get());
  }

  public static void injectSignature(KioskAutostartService instance, Signature signature) {
    instance.signature = signature;
  }
}
