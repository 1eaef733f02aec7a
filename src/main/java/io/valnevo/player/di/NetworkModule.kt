/*
 * Provides the singleton HTTP client wrapper and network manager, both built from the application
 * and the client identifiers.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.model.ClientIdentifiers
import io.valnevo.network.HttpClientWrapper
import io.valnevo.network.NetworkManager
import io.valnevo.network.createHttpClient
import io.valnevo.player.PhygitalPlayerApplication
import javax.inject.Singleton

@Module
class NetworkModule {

    @Provides
    @Singleton
    fun provideHttpClientWrapper(
        app: PhygitalPlayerApplication,
        clientIdentifiers: ClientIdentifiers
    ): HttpClientWrapper {

        return createHttpClient(app, clientIdentifiers)
    }


    @Provides
    @Singleton
    fun provideNetworkManager(app: PhygitalPlayerApplication, clientIdentifiers: ClientIdentifiers): NetworkManager {


        // This calls createHttpClient a second time, so NetworkManager gets its own client rather
        // than the HttpClientWrapper singleton provided above.
        return NetworkManager(app, createHttpClient(app, clientIdentifiers), "https://cloud.player-host.example/api/")
    }

}
