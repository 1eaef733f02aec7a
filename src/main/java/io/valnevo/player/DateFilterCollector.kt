/*
 * Forwards an incoming date downstream only when it is strictly later than the session's
 * last-modified date, which it reads on every emission but never updates.
 */
package io.valnevo.player

import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/** Only pass through dates that are newer than the last one seen. */
class DateFilterCollector(
    private val downstream: FlowCollector<Date?>,
    private val sessionLastModified: Ref.ObjectRef<Date>
) : FlowCollector<Date?> {

    override suspend fun emit(value: Date?) {
        val previousLastModified = sessionLastModified.element
        Timber.d("NetworkService newLastModified $value $previousLastModified ${value?.after(previousLastModified) ?: false}")
        // Null dates and dates equal to the stored one are dropped. For example, with a stored
        // 10:00, a date of 10:00 is dropped and 10:01 passes.
        if (value?.after(previousLastModified) == true) {
            downstream.emit(value)
        }
    }
}
