package io.valnevo.player

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Terminal collector for the SMIL flow; logs once per handled update.
 */
object RestartLogger : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.d("testtest Restart Successful Content Restart ${value}")
    }
}
