package io.valnevo.player

import android.graphics.Bitmap
import android.os.Build
import android.os.HandlerThread
import android.view.PixelCopy
import androidx.annotation.RequiresApi
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Completes a suspended capture once PixelCopy finishes, then stops the thread the callback ran
 * on.
 */
@RequiresApi(Build.VERSION_CODES.N)
internal class CaptureSurfaceCopyListener(
    val continuation: Continuation<Bitmap?>,
    val activity: KioskActivity,
    val handlerThread: HandlerThread
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(copyResult: Int) {
        if (copyResult == PixelCopy.SUCCESS)
            continuation.resume(activity.captureSurfaceBitmap)
        // Runs on every result, success or not, so the handler thread is stopped after each copy.
        handlerThread.quitSafely()
    }
}
