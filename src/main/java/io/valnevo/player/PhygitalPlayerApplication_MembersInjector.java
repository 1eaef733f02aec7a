/*
 * Gives a PhygitalPlayerApplication its clientIdentifiers and signature fields: injectMembers
 * pulls one value from each of the two providers and passes it to the matching static setter.
 */
package io.valnevo.player;

import dagger.MembersInjector;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

public final class PhygitalPlayerApplication_MembersInjector implements MembersInjector<PhygitalPlayerApplication> {
  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  private final Provider<Signature> signatureProvider;

  public PhygitalPlayerApplication_MembersInjector(
      Provider<ClientIdentifiers> clientIdentifiersProvider,
      Provider<Signature> signatureProvider) {
    this.clientIdentifiersProvider = clientIdentifiersProvider;
    this.signatureProvider = signatureProvider;
  }

  public static MembersInjector<PhygitalPlayerApplication> create(
      Provider<ClientIdentifiers> clientIdentifiersProvider,
      Provider<Signature> signatureProvider) {
    return new PhygitalPlayerApplication_MembersInjector(clientIdentifiersProvider, signatureProvider);
  }

  @Override
  public void injectMembers(PhygitalPlayerApplication instance) {
    // Each get() runs just before its own assignment, so if the client identifiers provider
    // throws, signature is left unassigned.
    injectClientIdentifiers(instance, clientIdentifiersProvider.get());
    injectSignature(instance, signatureProvider.get());
  }

  public static void injectClientIdentifiers(PhygitalPlayerApplication instance,
      ClientIdentifiers clientIdentifiers) {
    instance.clientIdentifiers = clientIdentifiers;
  }

  public static void injectSignature(PhygitalPlayerApplication instance, Signature signature) {
    instance.signature = signature;
  }
}
