package io.valnevo.utils.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Convenience function to wrap a suspending block in a `withContext(Dispatchers.Default)` call
 */
suspend inline fun <T> withDefaultDispatcher(noinline block: suspend CoroutineScope.() -> T): T {
    // The block is noinline because it is passed on to withContext as a value.
    return withContext(Dispatchers.Default, block)
}

/**
 * Convenience function to wrap a suspending block in a `withContext(Dispatchers.Main)` call
 */
suspend inline fun <T> withMainDispatcher(noinline block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.Main, block)
}
