/*
 * Declares the Dagger graph that combines the four modules and takes the application and FileLog
 * as bound instances. It fills the @Inject fields of the activity, both services and the
 * application.
 */
package io.valnevo.player.di

import dagger.BindsInstance
import dagger.Component
import io.valnevo.network.FileLog
import io.valnevo.player.KioskActivity
import io.valnevo.player.KioskService
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.player.autostart.KioskAutostartService
import javax.inject.Singleton

/**
 * Application component for dependency injection by Dagger.
 * contains all dependencies used by components being injected
 */

@Component(
    modules = [
        NetworkModule::class,
        PreferencesModule::class,
        SecurityModule::class,
        SyncModule::class
    ]
)
@Singleton
interface ApplicationComponent {

    /**
     * Both instances must be bound before build(). Neither binding is nullable, so building
     * without one fails.
     */
    @Component.Builder
    interface Builder {
        fun build(): ApplicationComponent
        @BindsInstance fun bindApplication(application: PhygitalPlayerApplication): Builder
        @BindsInstance fun bindFileLog(fileLog: FileLog): Builder
    }

    fun inject(activity: KioskActivity)

    fun inject(service: KioskService)
    fun inject(service: KioskAutostartService)

    fun inject(application: PhygitalPlayerApplication)

    companion object {
        fun builder(): Builder = DaggerApplicationComponent.builder()
    }
}
