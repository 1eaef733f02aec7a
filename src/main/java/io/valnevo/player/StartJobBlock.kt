/*
 * Runs a periodic content job: each tick of a timer flow, timed in minutes on Dispatchers.IO, goes
 * to a StartJobCollector built with the shared download mutex, the service and the caller's scope.
 */
package io.valnevo.player

import io.valnevo.utils.coroutines.flow.timerFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Duration.Companion.minutes

internal class StartJobBlock(
    private val downloadMutex: Mutex,
    private val service: KioskService
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // One collector instance handles every tick, and collect keeps invoke suspended until the
        // timer flow completes or the calling coroutine is cancelled.
        timerFlow(1.minutes, 1.minutes, Dispatchers.IO).collect(
            collector = StartJobCollector(
                downloadMutex,
                scope,
                service,
            )
        )
    }
}
