/*
 * Provides a single SyncNetworkManager for the whole component, constructed only from the
 * application instance.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.network.SyncNetworkManager
import io.valnevo.player.PhygitalPlayerApplication
import javax.inject.Singleton

@Module
class SyncModule {

    @Provides
    @Singleton
    fun syncProvides(app: PhygitalPlayerApplication): SyncNetworkManager {

        return SyncNetworkManager(app)
    }


}
