package io.valnevo.network

import okhttp3.HttpUrl.Companion.toHttpUrl

/** Maintains a list of log entries about the content that has been played. */
object PlaybackLog {
    private val _playedFiles = mutableListOf<LogEntry>()
    val playedFiles get() = _playedFiles.toList()

    fun addEntry(contentUrl: String) {
        // Throws IllegalArgumentException on a malformed URL. A URL ending in "/" yields an empty
        // filename.
        val filename = contentUrl.toHttpUrl().pathSegments.last()
        _playedFiles += LogEntry(filename)
    }

    fun drainEntries(entries: Collection<LogEntry>) {
        // Equality ignores the timestamp, so this also removes newer entries with the same
        // filename.
        _playedFiles.removeAll(entries)
    }

    data class LogEntry(val filename: String) {
        val timestamp = System.currentTimeMillis()
    }
}
