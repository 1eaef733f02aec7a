/*
 * Writes log messages to logs/log.txt in the app cache directory. write queues text in a bounded
 * channel, a collector started by start appends each message to the file, stop ends it, and
 * pullLogs renames the current file to a timestamped name and opens a new one. One mutex
 * serializes every access to the writer and writeJob.
 */
package io.valnevo.network

import android.app.Application
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileLog(app: Application, parent: CoroutineScope) {
    /**
     * SupervisorJob is a child of the parent's job, so cancelling the parent cancels all work
     * here, but one failing coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext +
                SupervisorJob(parent.coroutineContext.job) +
                Dispatchers.IO,
    )

    /**
     * When the buffer is full, the oldest queued message is dropped, so write never suspends.
     * Messages sent while stopped wait here.
     */
    private val logChannel = Channel<String>(capacity = Channel.BUFFERED, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val logFlow = logChannel.receiveAsFlow()

    private val logsDir = File(app.cacheDir, "logs/")
    private val logFile = File(logsDir, "log.txt")

    private val mutex = Mutex()
    private var writeJob: Job? = null
    private var writer by Delegates.notNull<OutputStreamWriter>()

    init {
        scope.launch {
            mutex.withLock {
                logsDir.mkdirs()
                prepareLogFile()
            }
        }
    }

    fun start() {
        scope.launch {
            mutex.withLock {
                if (writeJob != null) return@withLock
                // FileOutputStream without append empties log.txt, so each start begins a fresh
                // file. The writer that init opened is closed first.
                writer.close()
                prepareLogFile()
                // The collector reads writer on each message, so it uses the new writer that
                // pullLogs opens. Its own withLock runs in a separate coroutine and waits until
                // this lock is released.
                writeJob = logFlow.onEach { message ->
                    mutex.withLock {
                        writer.append(message).append('\n')
                    }
                }.launchIn(scope)
            }
        }
    }

    fun stop() {
        scope.launch {
            mutex.withLock {
                val job = writeJob ?: return@withLock

                // Cancelling a receiveAsFlow collector leaves the channel open, so a later start
                // can collect again.
                job.cancel()
                writer.close()
                writeJob = null
            }
        }
    }

    suspend fun pullLogs(): File {
        return scope.async {
            mutex.withLock {
                // Closing flushes the text buffered in OutputStreamWriter before the file is
                // moved.
                writer.close()
                val archiveFile = File(logsDir, System.currentTimeMillis().toString())
                Files.move(
                    logFile.toPath(),
                    archiveFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
                prepareLogFile()

                return@async archiveFile
            }
        }.await()
    }

    private fun prepareLogFile() {
        logFile.createNewFile()
        // Without the append flag, FileOutputStream truncates log.txt.
        writer = OutputStreamWriter(FileOutputStream(logFile), Charsets.UTF_8)
    }

    fun write(message: String) {
        logChannel.trySend(message)
    }
}
