package io.valnevo.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.concurrent.CopyOnWriteArrayList

/** Maintains a list of log entries about the content that has been played. */
object PlaybackLog {
    // Plays in several regions and the report run on different threads.
    private val _playedFiles = CopyOnWriteArrayList<LogEntry>()
    val playedFiles get() = _playedFiles.toList()

    fun addEntry(contentUrl: String) {
        // Throws IllegalArgumentException on a malformed URL. A URL ending in "/" yields an empty
        // filename.
        val filename = contentUrl.toHttpUrl().pathSegments.last()
        _playedFiles += LogEntry(filename)
    }

    fun drainEntries(entries: Collection<LogEntry>) {
        // Only the very entries given are removed; a newer play of the same file stays.
        _playedFiles.removeIf { entry -> entries.any { it === entry } }
    }

    data class LogEntry(val filename: String) {
        val timestamp = System.currentTimeMillis()
    }
}
