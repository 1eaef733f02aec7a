/*
 * Exception handler for screenshot timer coroutines that logs any uncaught failure with its stack
 * trace.
 */
package io.valnevo.player

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class ScreenshotExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs; the failed timer is not restarted here.
        Timber.e(exception, "Screenshot coroutine died")
    }
}
