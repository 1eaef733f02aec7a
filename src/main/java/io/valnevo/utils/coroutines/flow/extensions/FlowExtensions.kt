package io.valnevo.utils.coroutines.flow.extensions

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration

private object TakeUntilCancellationToken

/**
 * Example:
 *
 * fun foo(
 *     inputFlow: Flow<String>
 * ): Flow<String> = channelFlow {
 *     // capture parent's scope
 *     launch {
 *         inputFlow
 *             .takeUntil(input.filter { it == "STOP" })
 *             .collect { e -> // only emit up until the input has emitted "STOP"
 *                 produceSingleEvent(e)
 *             }
 *     }
 * }
 */
fun <T> Flow<T>.takeUntil(other: Flow<*>): Flow<T> = flow {
    try {
        coroutineScope {
            launch(
                start = CoroutineStart.UNDISPATCHED // subscribe to the flow before we return
            ) {
                // firstOrNull gives null both when other completes empty and when it emits null,
                // so each element is mapped to the token and only a real emission cancels the
                // scope.
                if (other.take(count = 1)
                        .map { TakeUntilCancellationToken }
                        .firstOrNull() == TakeUntilCancellationToken
                ) {
                    // This stops the upstream collect below, and the catch ends the flow quietly.
                    this@coroutineScope.cancel()
                }
            }

            collect { emit(value = it) }
        }
    } catch (e: CancellationException) {
        // cancellation triggered by `other` just ends the flow
    }
}

fun <T> Flow<T>.sampleLatest(duration: Duration): Flow<T> =
    channelFlow {
        // can use only if only one producer coroutine
        var latest: T? = null
        var isCooldown = false
        // The collector and the cooldown may run on different threads.
        val lock = Any()

        // The first value is sent at once. Values arriving during the cooldown replace each other,
        // and only the last one is sent when it ends. With a 100ms duration, a at 0, b at 30 and c
        // at 60 give a at 0 and c at 100. The cooldown ends before that send, so a value arriving
        // while it waits on a full channel is sent after it, not lost.
        collect {
            synchronized(lock) {
                if (isCooldown) {
                    latest = it
                    return@collect
                } else {
                    isCooldown = true
                }
            }
            send(it)
            launch {
                delay(duration)
                val last = synchronized(lock) {
                    isCooldown = false
                    latest.also { latest = null }
                }
                last?.also { send(it) }
            }
        }
    }
