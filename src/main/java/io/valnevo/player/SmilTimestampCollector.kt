/*
 * Turns each upstream tick into the network manager's current SMIL timestamp and passes that
 * timestamp downstream, including a null one.
 */
package io.valnevo.player

import io.valnevo.network.NetworkManager
import java.util.Date
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits the SMIL timestamp for downstream consumers. */
class SmilTimestampCollector(
    private val downstream: FlowCollector<Date?>,
    private val networkManager: NetworkManager
) : FlowCollector<Unit> {

    /**
     * The Unit value carries no data. Only the fact that a tick arrived matters.
     */
    override suspend fun emit(value: Unit) {
        val smilTimestamp = networkManager.getSmilTimestamp()
        downstream.emit(smilTimestamp)
    }
}
