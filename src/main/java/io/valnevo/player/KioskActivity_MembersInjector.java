/*
 * Fills five fields of a KioskActivity, one from each of five stored providers. injectMembers asks
 * each provider for a value with get() and hands it to the matching static setter, which writes it
 * straight into the activity's field. The static setters can also be called on their own with
 * values the caller already holds. The providers are fixed at construction and used for every
 * activity injected through one injector, so whether two activities get the same object depends
 * only on what each provider returns.
 */
package io.valnevo.player;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import io.valnevo.network.NetworkManager;
import io.valnevo.network.SyncNetworkManager;
import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  private final Provider<NetworkManager> nmProvider;

  private final Provider<SharedPreferences> sharedPreferenceProvider;

  private final Provider<SmilProvider> smilProvider;

  private final Provider<Signature> signatureProvider;

  private final Provider<SyncNetworkManager> syncNetworkManagerProvider;

  public KioskActivity_MembersInjector(Provider<NetworkManager> nmProvider,
      Provider<SharedPreferences> sharedPreferenceProvider,
      Provider<SmilProvider> smilProvider, Provider<Signature> signatureProvider,
      Provider<SyncNetworkManager> syncNetworkManagerProvider) {
    this.nmProvider = nmProvider;
    this.sharedPreferenceProvider = sharedPreferenceProvider;
    this.smilProvider = smilProvider;
    this.signatureProvider = signatureProvider;
    this.syncNetworkManagerProvider = syncNetworkManagerProvider;
  }

  public static MembersInjector<KioskActivity> create(Provider<NetworkManager> nmProvider,
      Provider<SharedPreferences> sharedPreferenceProvider,
      Provider<SmilProvider> smilProvider, Provider<Signature> signatureProvider,
      Provider<SyncNetworkManager> syncNetworkManagerProvider) {
    return new KioskActivity_MembersInjector(nmProvider, sharedPreferenceProvider, smilProvider, signatureProvider, syncNetworkManagerProvider);
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // Fields are filled in a fixed order: nm, sharedPreference, smilProvider, signature,
    // syncNetworkManager. Each provider's get() runs just before its own assignment, so if one
    // throws, the fields before it are already set and the ones after it stay unassigned.
    injectNm(instance, nmProvider.get());
    injectSharedPreference(instance, sharedPreferenceProvider.get());
    injectSmilProvider(instance, smilProvider.get());
    injectSignature(instance, signatureProvider.get());
    injectSyncNetworkManager(instance, syncNetworkManagerProvider.get());
  }

  public static void injectNm(KioskActivity instance, NetworkManager nm) {
    instance.nm = nm;
  }

  public static void injectSharedPreference(KioskActivity instance,
      SharedPreferences sharedPreference) {
    instance.sharedPreference = sharedPreference;
  }

  public static void injectSmilProvider(KioskActivity instance, SmilProvider smilProvider) {
    instance.smilProvider = smilProvider;
  }

  public static void injectSignature(KioskActivity instance, Signature signature) {
    instance.signature = signature;
  }

  public static void injectSyncNetworkManager(KioskActivity instance,
      SyncNetworkManager syncNetworkManager) {
    instance.syncNetworkManager = syncNetworkManager;
  }
}
