/*
 * Supplies the app's private SETTING preferences, device identifiers read from them, and a
 * SmilProvider, each as a singleton.
 */
package io.valnevo.player.di

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import dagger.Module
import dagger.Provides
import io.valnevo.model.ClientIdentifiers
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.player.SmilProvider
import java.util.UUID
import javax.inject.Singleton

@Module
class PreferencesModule {

    @Provides
    @Singleton
    fun sharedPreferences(app: PhygitalPlayerApplication): SharedPreferences {

        return app.getSharedPreferences("SETTING", Context.MODE_PRIVATE)
    }

    @Provides
    @Singleton
    fun clientIdentifiersProvides(sharedPreferences: SharedPreferences): ClientIdentifiers {
        // A new random UUID is only the fallback. Storing it when the key is absent makes every
        // later launch read the same identification.
        var _id  = sharedPreferences.getString("identification", UUID.randomUUID().toString())!!
        if (!sharedPreferences.all.containsKey("identification")) {
            val editor = sharedPreferences.edit()
            editor.putString("identification", _id)
            editor.apply()
        }
        // Uses the same store-on-first-read pattern for clid, but with a fixed default instead of
        // a random one.
        var _clid  = sharedPreferences.getString("clid","00000000-0000-0000-0000-000000000000")!!
        if (!sharedPreferences.all.containsKey("clid")) {
            val editor = sharedPreferences.edit()
            editor.putString("clid", _clid)
            editor.apply()
        }

        // Combines the stored ids with fixed strings and the device's manufacturer, model and
        // Android release.
        return ClientIdentifiers(_id, "6.4.9", "111", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, _clid)



    }

    @Provides
    @Singleton
    fun smilProviders(): SmilProvider {

        return SmilProvider()
    }




}
