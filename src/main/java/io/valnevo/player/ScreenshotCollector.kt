package io.valnevo.player

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.FlowCollector

// Captures the playlist surface on every tick and uploads it as a JPEG
internal suspend fun ScreenshotCollector(activity: KioskActivity): FlowCollector<Unit> =
    FlowCollector { activity.playlistRenderer.surfaceView.let { sv ->
        activity.captureSurfaceView(sv)
            ?.let {
                // JPEG quality 40 keeps each upload small; a null capture sends nothing and waits
                // for the next tick.
                ByteArrayOutputStream().let { baos ->
                    it.compress(Bitmap.CompressFormat.JPEG, 40, baos)
                    activity.nm.sendScreen(baos.toByteArray())
                }
            }
    }
    }
