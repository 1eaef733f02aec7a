/*
 * Builds the application's object graph and injects the player's application, activity and
 * services. A caller gets a Builder from builder(), binds the application and a FileLog, then
 * calls build(), which checks both and creates ApplicationComponentImpl. Its constructor wires a
 * chain of providers in which shared preferences feed client identifiers, which feed the network
 * manager. Each provider is wrapped in DoubleCheck, so within one component each object is made
 * once on first request and then reused. The inject methods copy those shared objects into each
 * target through the members injectors' static setters.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.FileLog;
import io.valnevo.network.NetworkManager;
import io.valnevo.network.SyncNetworkManager;
import io.valnevo.player.KioskActivity;
import io.valnevo.player.KioskActivity_MembersInjector;
import io.valnevo.player.KioskService;
import io.valnevo.player.KioskService_MembersInjector;
import io.valnevo.player.PhygitalPlayerApplication;
import io.valnevo.player.PhygitalPlayerApplication_MembersInjector;
import io.valnevo.player.SmilProvider;
import io.valnevo.player.autostart.KioskAutostartService;
import io.valnevo.player.autostart.KioskAutostartService_MembersInjector;
import io.valnevo.utils.signature.Signature;

import javax.inject.Provider;

public final class DaggerApplicationComponent {
  private DaggerApplicationComponent() {
  }

  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements ApplicationComponent.Builder {
    private PhygitalPlayerApplication bindApplication;

    private FileLog bindFileLog;

    @Override
    public Builder bindApplication(PhygitalPlayerApplication application) {
      // checkNotNull rejects a null at bind time, so a missing application shows up here as a
      // NullPointerException rather than later.
      this.bindApplication = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public Builder bindFileLog(FileLog filelog) {
      this.bindFileLog = Preconditions.checkNotNull(filelog);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // build() throws IllegalStateException naming the type if either bind method was never
      // called; both bindings must be present before wiring.
      Preconditions.checkBuilderRequirement(bindApplication, PhygitalPlayerApplication.class);
      Preconditions.checkBuilderRequirement(bindFileLog, FileLog.class);
      // Each build creates fresh module instances, so two components built separately share no
      // cached objects.
      return new ApplicationComponentImpl(new NetworkModule(), new PreferencesModule(), new SecurityModule(), new SyncModule(), bindApplication, bindFileLog);
    }
  }

  private static final class ApplicationComponentImpl implements ApplicationComponent {
    private final ApplicationComponentImpl applicationComponentImpl = this;

    private Provider<PhygitalPlayerApplication> bindApplicationProvider;

    private Provider<ClientIdentifiers> clientIdentifiersProvidesProvider;

    private Provider<SharedPreferences> sharedPreferencesProvider;

    private Provider<Signature> securityProvidesProvider;

    private Provider<NetworkManager> provideNetworkManagerProvider;

    private Provider<SmilProvider> smilProvidersProvider;

    private Provider<SyncNetworkManager> syncProvidesProvider;

    /**
     * Kept as a plain field rather than a provider, so every KioskService this component injects
     * gets the exact instance passed to bindFileLog.
     */
    private final FileLog bindFileLog;

    private ApplicationComponentImpl(NetworkModule networkModuleParam,
        PreferencesModule preferencesModuleParam, SecurityModule securityModuleParam,
        SyncModule syncModuleParam, PhygitalPlayerApplication bindApplicationParam,
        FileLog bindFileLogParam) {
      this.bindFileLog = bindFileLogParam;
      initialize(networkModuleParam, preferencesModuleParam, securityModuleParam, syncModuleParam, bindApplicationParam, bindFileLogParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final NetworkModule networkModuleParam,
        final PreferencesModule preferencesModuleParam, final SecurityModule securityModuleParam,
        final SyncModule syncModuleParam, final PhygitalPlayerApplication bindApplicationParam,
        final FileLog bindFileLogParam) {
      // Order matters: each factory captures provider fields by value when created, so a provider
      // must be assigned before any line that passes it in. Moving the client identifiers line
      // above shared preferences would hand its factory a null provider.
      this.bindApplicationProvider = InstanceFactory.create(bindApplicationParam);
      // DoubleCheck calls the wrapped factory once, on the first get(), and returns that cached
      // object afterwards. The activity and the client identifiers factory therefore see the same
      // SharedPreferences.
      this.sharedPreferencesProvider = DoubleCheck.provider(PreferencesModule_SharedPreferencesFactory.create(preferencesModuleParam, bindApplicationProvider));
      this.clientIdentifiersProvidesProvider = DoubleCheck.provider(PreferencesModule_ClientIdentifiersProvidesFactory.create(preferencesModuleParam, sharedPreferencesProvider));
      this.securityProvidesProvider = DoubleCheck.provider(SecurityModule_SecurityProvidesFactory.create(securityModuleParam, bindApplicationProvider));
      // The first get() here also creates shared preferences and client identifiers if they do not
      // yet exist, since the network manager needs both.
      this.provideNetworkManagerProvider = DoubleCheck.provider(NetworkModule_ProvideNetworkManagerFactory.create(networkModuleParam, bindApplicationProvider, clientIdentifiersProvidesProvider));
      this.smilProvidersProvider = DoubleCheck.provider(PreferencesModule_SmilProvidersFactory.create(preferencesModuleParam));
      this.syncProvidesProvider = DoubleCheck.provider(SyncModule_SyncProvidesFactory.create(syncModuleParam, bindApplicationProvider));
    }

    @Override
    public void inject(PhygitalPlayerApplication app) {
      injectPhygitalPlayerApplication(app);
    }

    @Override
    public void inject(KioskActivity kioskActivity) {
      injectKioskActivity(kioskActivity);
    }

    @Override
    public void inject(KioskService kioskService) {
      injectKioskService(kioskService);
    }

    @Override
    public void inject(KioskAutostartService kioskAutostartService) {
      injectKioskAutostartService(kioskAutostartService);
    }

    private PhygitalPlayerApplication injectPhygitalPlayerApplication(
        PhygitalPlayerApplication instance) {
      // All values come from cached providers, so the application holds the same ClientIdentifiers
      // object the network manager was built with.
      PhygitalPlayerApplication_MembersInjector.injectClientIdentifiers(instance, clientIdentifiersProvidesProvider.get());
      PhygitalPlayerApplication_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      return instance;
    }

    private KioskActivity injectKioskActivity(KioskActivity instance) {
      KioskActivity_MembersInjector.injectNm(instance, provideNetworkManagerProvider.get());
      KioskActivity_MembersInjector.injectSharedPreference(instance, sharedPreferencesProvider.get());
      KioskActivity_MembersInjector.injectSmilProvider(instance, smilProvidersProvider.get());
      KioskActivity_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      KioskActivity_MembersInjector.injectSyncNetworkManager(instance, syncProvidesProvider.get());
      return instance;
    }

    private KioskService injectKioskService(KioskService instance) {
      KioskService_MembersInjector.injectNm(instance, provideNetworkManagerProvider.get());
      KioskService_MembersInjector.injectSmilProvider(instance, smilProvidersProvider.get());
      KioskService_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      KioskService_MembersInjector.injectFileLog(instance, bindFileLog);
      return instance;
    }

    private KioskAutostartService injectKioskAutostartService(KioskAutostartService instance) {
      KioskAutostartService_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      return instance;
    }
  }
}
