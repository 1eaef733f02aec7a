/*
 * Takes only entries at ERROR or ASSERT priority and passes each message, with
 * throwableWithStackTrace's result, to the analytics SDK's error report.
 */
package io.valnevo.utils.logger

import android.util.Log
import com.yandex.metrica.YandexMetrica

/**
 * Sends every error-priority entry, with a stack trace, to the analytics error report.
 */
class ErrorsReportingLogTree : BaseReportingLogTree() {
    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.ERROR

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // The tag and priority are not sent.
        YandexMetrica.reportError(message, throwableWithStackTrace(message, t))
    }
}
