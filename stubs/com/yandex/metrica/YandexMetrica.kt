// Stand-in for the analytics SDK, which no registry here serves: it only logs what the app gives
// it, and sends nothing anywhere.
package com.yandex.metrica

import android.content.Context
import android.util.Log

object YandexMetrica {
    private const val TAG = "YandexMetrica"

    fun activate(context: Context, apiKey: String) {
        Log.i(TAG, "activate ${context.packageName} $apiKey")
    }

    fun setUserProfileID(profileId: String) {
        Log.i(TAG, "setUserProfileID $profileId")
    }

    fun reportEvent(eventName: String, attributes: Map<String, Any?>) {
        Log.i(TAG, "reportEvent $eventName $attributes")
    }

    fun reportError(message: String, error: Throwable) {
        Log.e(TAG, "reportError $message", error)
    }
}
