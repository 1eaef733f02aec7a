/*
 * Helpers for drawing regions. rotateAngle and isPortrait turn an orientation string into a sprite
 * rotation and a portrait flag. createRegionSprite builds a Sprite2d sized and placed from the
 * region's normalised extents in Extensions.kt. drawBitmap paints a bitmap over a whole Surface.
 * playVideo starts ExoPlayer on a URI and reports both the end of playback and any error through
 * one callback.
 */
package io.valnevo.player.view

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.Surface

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.player.view.extensions.normTop
import io.valnevo.player.view.extensions.normHeight
import io.valnevo.player.view.extensions.normLeft
import io.valnevo.player.view.extensions.normWidth
import io.valnevo.render.ScaledDrawable2d
import io.valnevo.render.gles.Drawable2d
import io.valnevo.render.gles.Sprite2d

import timber.log.Timber

/**
 * Null or any unrecognised orientation falls back to 180 degrees, the same as "LANDSCAPE".
 */
private fun String?.rotateAngle(): Float {
    return when (this) {
        "LANDSCAPE" -> 180f
        "LANDSCAPE_FLIPPED" -> 0f
        "PORTRAIT" -> 270f
        "PORTRAIT_FLIPPED" -> 90f
        else -> 180f
    }
}

/**
 * Only the two exact portrait strings count; null or any other value is landscape here, which
 * matches rotateAngle's fallback.
 */
internal fun String?.isPortrait(): Boolean {
    return this == "PORTRAIT" || this == "PORTRAIT_FLIPPED"
}

private fun playVideo(
    exoPlayer: ExoPlayer,
    streamUrl: Uri,
    onVideoEnded: () -> Unit,
) {
    Timber.d("playVideo start playing url $streamUrl")
    exoPlayer.apply {
        setMediaItem(MediaItem.fromUri(streamUrl))
        prepare()
        play()
    }
    // A failed playback calls onVideoEnded just like a finished one, so callers move on either
    // way.
    exoPlayer.addListener(object : Player.Listener {
        // Only STATE_ENDED triggers the callback; buffering, ready and idle states are ignored.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                onVideoEnded()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Timber.e(error, "playVideo")
            super.onPlayerError(error)
            onVideoEnded()
        }
    })
}

/**
 * Builds one full-rectangle sprite for region in clip space, scaled, placed and turned by
 * orientation, and textured with regionTexture.
 */
internal fun createRegionSprite(
    orientation: String?,
    region: Region,
    rootlayout: RootLayout,
    regionTexture: Int
): Sprite2d {

    val x : Float
    val y : Float
    // Portrait swaps width and height, because the sprite is then turned by 90 or 270 degrees.
    // Both scale signs are flipped relative to landscape.
    if (orientation.isPortrait()) {
        x = -region.normHeight(rootlayout)
        y = -region.normWidth(rootlayout)
    } else {
        x = region.normWidth(rootlayout)
        y = region.normHeight(rootlayout)
    }

    return Sprite2d(ScaledDrawable2d(Drawable2d.Prefab.FULL_RECTANGLE)).apply {
        // In landscape, a region width of "50%" of a 1920-wide root and a height of 1080 of 1080
        // give scale (-0.5, 1). Portrait turns that into (-1, 0.5).
        setScale(x, y)
        // The position is the region's centre in clip space, as worked in normLeft and normTop.
        setPosition(region.normLeft(rootlayout), region.normTop(rootlayout))
        // In landscape the 180-degree turn negates both axes, so scale (-0.5, 1) ends up as (0.5,
        // -1) on screen.
        setRotation(orientation.rotateAngle())
        setTexture(regionTexture)
    }
}

/**
 * lockCanvas throws when the surface cannot be locked, and then nothing is drawn or posted.
 */
internal fun drawBitmap(surface: Surface, bitmap: Bitmap) {
    // A null dirty rect locks the whole surface. Every lock must be matched by
    // unlockCanvasAndPost.
    val canvas = surface.lockCanvas(null)
    val imageRect = Rect()
    // The clip bounds of a full-surface lock are the surface's size, so the bitmap fills the
    // surface whatever its own size.
    canvas.getClipBounds(imageRect)
    // A null source rect draws the whole bitmap, stretched to the canvas clip bounds.
    canvas.drawBitmap(bitmap, null, imageRect, null)
    surface.unlockCanvasAndPost(canvas)
}
