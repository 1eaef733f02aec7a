package io.valnevo.network

/** Construct endpoints that host a playlist and report telemetry. */
internal class SmilEndpoints(val host: String) {
    // General endpoints.
    val PLAYLIST = "${host}smil"
    val STATUS = "${host}smil/status"
    val SCREENSHOT = "${host}smil/screenshot"
    // Endpoints to receive/report data.
    val CACHE_CONTENT = "${host}smil/cachecontent"
    val REPORT_CACHE = "${host}smil/report/cache"
    val REPORT_PLAYBACK = "${host}smil/report/playback"
    val REPORT_LOGS = "${host}smil/logs"
}
