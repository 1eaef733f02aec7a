/*
 * Provides one Signature per component, built from the application, which KioskAutostartService
 * validates when it is created.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.utils.signature.Signature
import javax.inject.Singleton

@Module
class SecurityModule {

    @Provides
    @Singleton
    fun securityProvides(app: PhygitalPlayerApplication): Signature {

        return Signature(app)
    }


}
