/*
 * Plays one video element by resolving its content URI via nm, taking the render for its region
 * and logging the source to PlaybackLog; no duration is passed, so playVideo decides how long it
 * runs.
 */
package io.valnevo.player

import com.yandex.metrica.YandexMetrica

import io.valnevo.model.Video
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl

import timber.log.Timber

internal suspend fun KioskActivity.playVideoJob(
    element: Video,
    layout: LayoutImpl,
) {
    Timber.d("Successful Content start Video ${element.src} $element")
    YandexMetrica.reportEvent("playVideo", mapOf("start" to "", "url" to element.src))

    try {
        val uri = nm.getContentUri(element)
        val render = layout.getRegionRender(element.region)
        // The entry is added before playback starts, so a failing playVideo is still recorded.
        PlaybackLog.addEntry(element.src!!)
        render.playVideo(uri!!)
    }
    catch (e: Throwable) {
        // Any playback failure is only logged; the job still ends normally
        Timber.d(e, "Successful Content catch Video $element")
    }
    finally {
        Timber.d("Successful Content finally Video $element")
    }

    Timber.d("Successful Content end Video ${element.src} $element")
}
