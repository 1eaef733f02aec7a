/*
 * Supplies an HttpClientWrapper by delegating to NetworkModule.provideHttpClientWrapper with the
 * application and client identifiers taken from two providers. get() fetches both values at call
 * time and forwards them to the static helper, which throws if the module returns null. Nothing is
 * cached here, so each get() asks the module again unless a caller wraps the factory, as the
 * component does with DoubleCheck for other factories.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.HttpClientWrapper;
import io.valnevo.player.PhygitalPlayerApplication;

import javax.inject.Provider;

public final class NetworkModule_ProvideHttpClientWrapperFactory implements Factory<HttpClientWrapper> {
  private final NetworkModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  public NetworkModule_ProvideHttpClientWrapperFactory(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.clientIdentifiersProvider = clientIdentifiersProvider;
  }

  @Override
  public HttpClientWrapper get() {
    return provideHttpClientWrapper(module, appProvider.get(), clientIdentifiersProvider.get());
  }

  public static NetworkModule_ProvideHttpClientWrapperFactory create(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    return new NetworkModule_ProvideHttpClientWrapperFactory(module, appProvider, clientIdentifiersProvider);
  }

  public static HttpClientWrapper provideHttpClientWrapper(NetworkModule instance,
      PhygitalPlayerApplication app, ClientIdentifiers clientIdentifiers) {
    return Preconditions.checkNotNullFromProvides(instance.provideHttpClientWrapper(app, clientIdentifiers));
  }
}
