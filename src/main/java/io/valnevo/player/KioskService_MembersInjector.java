/*
 * Sets four fields of a KioskService (nm, smilProvider, signature and fileLog) by pulling one
 * value from each held provider in injectMembers and passing it to a static setter that assigns
 * the field directly. The setters are static so that a component holding its own providers or
 * plain instances can call them without building this injector.
 */
package io.valnevo.player;

import dagger.MembersInjector;

import io.valnevo.network.FileLog;
import io.valnevo.network.NetworkManager;
import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

public final class KioskService_MembersInjector implements MembersInjector<KioskService> {
  private final Provider<NetworkManager> nmProvider;

  private final Provider<SmilProvider> smilProvider;

  private final Provider<Signature> signatureProvider;

  private final Provider<FileLog> fileLogProvider;

  public KioskService_MembersInjector(Provider<NetworkManager> nmProvider,
      Provider<SmilProvider> smilProvider, Provider<Signature> signatureProvider,
      Provider<FileLog> fileLogProvider) {
    this.nmProvider = nmProvider;
    this.smilProvider = smilProvider;
    this.signatureProvider = signatureProvider;
    this.fileLogProvider = fileLogProvider;
  }

  public static MembersInjector<KioskService> create(Provider<NetworkManager> nmProvider,
      Provider<SmilProvider> smilProvider, Provider<Signature> signatureProvider,
      Provider<FileLog> fileLogProvider) {
    return new KioskService_MembersInjector(nmProvider, smilProvider, signatureProvider, fileLogProvider);
  }

  @Override
  public void injectMembers(KioskService instance) {
    // Values are fetched one at a time in this order. If a provider's get() throws, the fields
    // after it stay unset while the earlier ones already hold their values.
    injectNm(instance, nmProvider.get());
    injectSmilProvider(instance, smilProvider.get());
    injectSignature(instance, signatureProvider.get());
    injectFileLog(instance, fileLogProvider.get());
  }

  public static void injectNm(KioskService instance, NetworkManager nm) {
    instance.nm = nm;
  }

  public static void injectSmilProvider(KioskService instance, SmilProvider smilProvider) {
    instance.smilProvider = smilProvider;
  }

  public static void injectSignature(KioskService instance, Signature signature) {
    instance.signature = signature;
  }

  public static void injectFileLog(KioskService instance, FileLog fileLog) {
    instance.fileLog = fileLog;
  }
}
