/*
 * Holds one log call's priority, tag, message and throwable, stamped with its creation time, and
 * renders it as a single text line.
 */
package io.valnevo.utils.logger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(
    val priority: Int,
    val tag: String?,
    val message: String,
    val t: Throwable?,
) {
    companion object {
        private val TIMESTAMP_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
    }
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    val timestamp: Date = Date()

    override fun toString(): String {
        // SimpleDateFormat is not thread-safe, and entries are formatted on many threads.
        val time = synchronized(TIMESTAMP_FORMAT) { TIMESTAMP_FORMAT.format(timestamp) }
        return "$time: ($priority) $tag: $message"
    }
}
