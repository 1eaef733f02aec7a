/*
 * Plays one image element: resolves its content URI through nm, picks the render for the element's
 * region, records the source in PlaybackLog, then hands the file and a duration in milliseconds to
 * that render.
 */
package io.valnevo.player

import androidx.core.net.toFile

import com.yandex.metrica.YandexMetrica

import io.valnevo.model.Image
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl

import timber.log.Timber

internal suspend fun KioskActivity.playImageJob(
    element: Image,
    layout: LayoutImpl,
) {
    Timber.d("Successful Content start Image ${element.src} $element")
    YandexMetrica.reportEvent("playImage", mapOf("start" to "", "url" to element.src))

    try {
        val uri = nm.getContentUri(element)
        val render = layout.getRegionRender(element.region)
        // Seconds are converted to Long milliseconds, e.g. a durationSec() of 10 gives 10000.
        val duration = element.durationSec() * 1000L
        PlaybackLog.addEntry(element.src!!)
        render.playImage(uri!!.toFile(), duration)
    }
    catch (e: Throwable) {
        // Any playback failure is only logged; the job still ends normally
        Timber.d(e, "Successful Content catch Image $element")
    }
    finally {
        Timber.d("Successful Content finally Image $element")
    }

    Timber.d("Successful Content end Image ${element.src} $element")
}
