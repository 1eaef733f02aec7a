package io.valnevo.player

import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that only passes through dates newer than the session's last modified date. */
class DateFilterFlow(
    private val upstream: Flow<Date?>,
    private val sessionLastModified: Ref.ObjectRef<Date>
) : Flow<Date?> {

    /**
     * Each collect subscribes to the upstream again, filtering against the shared session date.
     */
    override suspend fun collect(collector: FlowCollector<Date?>) {
        upstream.collect(DateFilterCollector(collector, sessionLastModified))
    }
}
