package io.valnevo.player

import io.valnevo.network.NetworkManager
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that maps the timer ticks to the current SMIL timestamp. */
class SmilTimestampFlow(
    private val upstream: Flow<Unit>,
    private val networkManager: NetworkManager
) : Flow<Date?> {

    /**
     * Each collect subscribes to the upstream again and wraps the given collector.
     */
    override suspend fun collect(collector: FlowCollector<Date?>) {
        upstream.collect(SmilTimestampCollector(collector, networkManager))
    }
}
