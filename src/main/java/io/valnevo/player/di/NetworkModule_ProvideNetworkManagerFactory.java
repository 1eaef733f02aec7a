/*
 * Produces a NetworkManager by calling NetworkModule.provideNetworkManager with the application
 * and client identifiers read from two providers on each get(). The static helper wraps that call
 * in checkNotNullFromProvides, which throws a NullPointerException if the module returns null, so
 * consumers never receive a null manager. Caching is left to the caller; the component wraps this
 * factory in DoubleCheck so it builds one manager.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.NetworkManager;
import io.valnevo.player.PhygitalPlayerApplication;

import javax.inject.Provider;

public final class NetworkModule_ProvideNetworkManagerFactory implements Factory<NetworkManager> {
  private final NetworkModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  public NetworkModule_ProvideNetworkManagerFactory(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.clientIdentifiersProvider = clientIdentifiersProvider;
  }

  @Override
  public NetworkManager get() {
    // The application is read before the client identifiers. In the component, that second get()
    // may itself build shared preferences on the first call.
    return provideNetworkManager(module, appProvider.get(), clientIdentifiersProvider.get());
  }

  public static NetworkModule_ProvideNetworkManagerFactory create(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    return new NetworkModule_ProvideNetworkManagerFactory(module, appProvider, clientIdentifiersProvider);
  }

  public static NetworkManager provideNetworkManager(NetworkModule instance,
      PhygitalPlayerApplication app, ClientIdentifiers clientIdentifiers) {
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkManager(app, clientIdentifiers));
  }
}
