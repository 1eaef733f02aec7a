/*
 * Receives the outcome of a PixelCopy request and resumes the waiting coroutine with the
 * activity's captureSurfaceBitmap on success or null otherwise, then stops the handler thread that
 * delivered the callback.
 */
package io.valnevo.player

import android.graphics.Bitmap
import android.os.Build
import android.os.HandlerThread
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

@RequiresApi(Build.VERSION_CODES.N)
internal class CaptureSurfaceCopyListener(
    val continuation: Continuation<Bitmap?>,
    val activity: KioskActivity,
    val handlerThread: HandlerThread
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        // A failed copy resumes with null, so the capture never waits forever.
        continuation.resume(
            if (copyResult == PixelCopy.SUCCESS) activity.captureSurfaceBitmap else null
        )
        // quitSafely lets messages already queued on the thread run before it ends, and it comes
        // after the resume call.
        handlerThread.quitSafely()
    }
}
