package io.valnevo.player

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Runs once per restarted timer; the value is Unit, so the message ends in kotlin.Unit.
 */
internal suspend fun RestartLogger(): FlowCollector<Unit> = FlowCollector {
    Timber.d("testtest Restart Successful Content Restart $it")
}
