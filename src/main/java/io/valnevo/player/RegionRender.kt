/*
 * The contract for one region's player: set up on surface creation, suspend while each image,
 * video or web page plays, draw per frame, then release.
 */
package io.valnevo.player

import android.net.Uri
import java.io.File

/**
 * Plays content in one region of the layout and draws it on the GL thread.
 */
interface RegionRender {
    fun surfaceCreated()

    suspend fun playImage(image: File, dur: Long)

    suspend fun playVideo(videoUri: Uri)

    suspend fun playWeb(url: String, dur: Long)

    fun release()

    fun draw()

    enum class Mode { INIT, IMAGE, VIDEO, WEB }
}
