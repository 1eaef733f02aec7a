/*
 * Shows one web element: gets the region render, converts its duration to milliseconds, obtains a
 * widget from nm for the source, logs the source in PlaybackLog, then plays the widget for that
 * duration.
 */
package io.valnevo.player

import com.yandex.metrica.YandexMetrica

import io.valnevo.model.Web
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl

import timber.log.Timber

internal suspend fun KioskActivity.playWebJob(
    element: Web,
    layout: LayoutImpl,
) {
    Timber.d("Successful Content start Web ${element.src} $element")
    YandexMetrica.reportEvent("playWeb", mapOf("start" to "", "url" to element.src))

    try {
        val render = layout.getRegionRender(element.region)
        val duration = element.durationSec() * 1000L
        // A null src throws here, before anything reaches PlaybackLog, and lands in the catch
        // below.
        val widget = nm.getWebWGT(element.src!!)
        PlaybackLog.addEntry(element.src!!)
        render.playWeb(widget, duration)
    }
    catch (e: Throwable) {
        // Any playback failure is only logged; the job still ends normally
        Timber.d(e, "Successful Content catch Web $element")
    }
    finally {
        Timber.d("Successful Content finally Web $element")
    }

    Timber.d("Successful Content end Web ${element.src} $element")
}
