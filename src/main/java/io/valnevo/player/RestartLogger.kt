/*
 * Collectors that log every Unit the SMIL restart flow emits; the object and the suspend factory
 * function both log each value.
 */
package io.valnevo.player

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

object RestartLogger : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.d("testtest Restart Successful Content Restart ${value}")
    }
}

internal suspend fun RestartLogger(): FlowCollector<Unit> = FlowCollector {
    Timber.d("testtest Restart Successful Content Restart $it")
}
