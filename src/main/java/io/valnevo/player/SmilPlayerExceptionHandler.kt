/*
 * Exception handler for the screen SMIL player coroutine that logs any uncaught failure with its
 * stack trace.
 */
package io.valnevo.player

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class SmilPlayerExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only logs; the player coroutine is not restarted here.
        Timber.e(exception, "Screen Smil Player coroutine died")
    }
}
