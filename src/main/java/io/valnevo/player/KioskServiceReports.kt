/*
 * Launches three periodic reporting loops in the caller's CoroutineScope, all built on
 * startIntervalJob. Cached files are reported every two minutes, playback every five minutes and
 * the log file every hour. Each block returns true on success. An exception goes to the block's
 * Timber callback and the loop goes on, while cancellation stops it. Only startReportingLogFile
 * returns the Job to its caller.
 */
package io.valnevo.player

import io.valnevo.network.FileLog
import io.valnevo.network.NetworkManager
import io.valnevo.network.zip
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

internal fun CoroutineScope.startReportingCachedFiles(nm: NetworkManager) {
	// The Boolean from reportCachedFiles decides whether the next wait is the rest of the interval
	// or the full interval.
	startIntervalJob(2 * 60 * 1000L, { Timber.d(it, "Reporting cached files error") }) {
		nm.reportCachedFiles()
	}
}

internal fun CoroutineScope.startReportingPlayback(nm: NetworkManager) {
	startIntervalJob(5 * 60 * 1000L, { Timber.d(it, "Reporting playback error") }) {
		nm.reportPlayback()
	}
}

internal fun CoroutineScope.startReportingLogFile(
	nm: NetworkManager,
	fileLog: FileLog
) = startIntervalJob(TimeUnit.HOURS.toMillis(1), { Timber.d(it, "Reporting log file error") }) {
	// pullLogs runs before the try, so if it throws there is no file to delete and the error
	// callback gets the exception.
	val file = fileLog.pullLogs()
	// The pulled log file is always removed, whatever the outcome
	try {
		if (!file.exists() || !file.isFile) {
			Timber.d("Файл логов $file отсутствует")
			return@startIntervalJob false
		}
		// If zip returns null, the run counts as a failure and the full hour is waited; the outer
		// finally still deletes the log file.
		val zipFile = file.zip() ?: return@startIntervalJob false
		// The archive is removed too, even when the upload throws
		val responseStatus = try {
			nm.reportFileLog(zippedLog = zipFile)
		} finally {
			zipFile.delete()
		}
		if (responseStatus)
			Timber.d("Файл логов $file успешно отправлен")
		else
			Timber.d("Файл логов $file не отправлен")
		// The upload result becomes the loop's success flag.
		responseStatus
	} finally {
		file.delete()
	}
}

/**
 * Runs block, then waits, again and again. The loop ends when the scope is cancelled, either at
 * the isActive check or inside delay.
 */
private fun CoroutineScope.startIntervalJob(
	intervalMillis: Long,
	reportError: (Throwable) -> Unit,
	block: suspend () -> Boolean
) = launch {
	while (isActive) {
		val start = System.currentTimeMillis()
		val success = try {
			block.invoke()
		} catch (c: CancellationException) {
			throw c
		} catch (e: Exception) {
			reportError.invoke(e)
			false
		}
		// After success the wait is the rest of the interval counted from start: with 120000 ms
		// and a 30000 ms run it waits 90000 ms, and a run longer than the interval gives no wait.
		// After failure the full interval is waited.
		val delay = when {
			success -> {
				val end = System.currentTimeMillis()
				start + intervalMillis - end
			}
			else -> intervalMillis
		}
		if (delay > 0)
			delay(delay)
	}
}
