/*
 * Two calls into the analytics SDK. The first activates it for the application with API_KEY; the
 * second sets the user profile ID from the client identifiers.
 */
package io.valnevo.player

import android.app.Application
import com.yandex.metrica.YandexMetrica
import io.valnevo.model.ClientIdentifiers

/**
 * Sets up the analytics SDK for the application.
 */
object YMetricaWrapper {
    // The sources hold no API key.
    private const val API_KEY = "YOUR_API_KEY"

    fun initAnalyticsTools(app: Application) {
        YandexMetrica.activate(app, API_KEY)
    }

    fun initProfileID(clientIdentifiers: ClientIdentifiers) {
        YandexMetrica.setUserProfileID(clientIdentifiers.identification)
    }
}
