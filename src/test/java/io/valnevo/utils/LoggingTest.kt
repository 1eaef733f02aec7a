/*
 * Runs the logging trees under Robolectric with a plain Application. One test sends Timber lines
 * through TreeWithCodeLink into FileLog and pulls them back out of the log file. The other checks
 * that ErrorsReportingLogTree turns only error-level lines into YandexMetrica.reportError calls,
 * which are read back through ShadowLog. Timber's trees are global, so teardown must remove them.
 */
package io.valnevo.utils

import android.app.Application
import android.util.Log
import io.valnevo.app
import io.valnevo.network.FileLog
import io.valnevo.utils.logger.ErrorsReportingLogTree
import io.valnevo.utils.logger.TreeWithCodeLink
import io.valnevo.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggingTest {
    /**
     * FileLog is given this scope, and teardown cancels it so that no writes outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun tearDown() {
        // Without this, trees planted in one test would keep receiving the next test's lines.
        Timber.uprootAll()
        scope.cancel()
    }

    @Test
    fun linesReachTheLogFileWithTheirCodeLinkAndPullLogsStartsANewFile() {
        // As PhygitalPlayerApplication joins them.
        val fileLog = FileLog(app, scope)
        Timber.plant(TreeWithCodeLink(externalLogger = { fileLog.write(it.toString()) }, false))
        // In the app the service starts the log long after the application made it, when its
        // folder and file are ready.
        waitFor { File(app.cacheDir, "logs/log.txt").exists() }
        fileLog.start()
        Timber.d("first line")
        var pulled = ""
        // Each pull empties the live file, so later pulls return only new lines. Appending keeps
        // the earlier ones while waitFor retries.
        waitFor { pulled += runBlocking { fileLog.pullLogs() }.readText(); pulled.contains("first line") }
        // The code link must name this file and the line of the Timber.d call. The pulled text is
        // passed as the message so that a failure shows it.
        assertTrue(pulled, Regex("""\(LoggingTest\.kt:\d+\): first line""").containsMatchIn(pulled))
        assertEquals(0, File(app.cacheDir, "logs/log.txt").length())
    }

    @Test
    fun errorsGoToTheAnalyticsErrorReportWithTheCallersStackTrace() {
        Timber.plant(ErrorsReportingLogTree())
        val error = IllegalStateException("broken")
        Timber.d("not an error")
        Timber.e(error, "failed")
        Timber.e("no throwable")
        val reports = ShadowLog.getLogsForTag("YandexMetrica").filter { it.type == Log.ERROR }
        // The debug line gives no report. Both error calls give one, including the call without a
        // throwable.
        assertEquals(2, reports.size)
        // The first report carries the caller's own exception object, not a copy or a wrapper.
        assertSame(error, reports[0].throwable)
        // A synthetic throwable starts at the caller, not in the logging code.
        assertEquals(LoggingTest::class.java.name, reports[1].throwable.stackTrace.first().className)
    }
}
