package io.valnevo.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.valnevo.model.ContentElement
import io.valnevo.model.Prefetch
import io.valnevo.model.Smil
import io.valnevo.network.FileLog
import io.valnevo.network.NetworkManager
import io.valnevo.utils.signature.Signature

import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

class KioskService : LifecycleService() {

    @Inject
    lateinit var fileLog: FileLog

    @Inject
    lateinit var nm: NetworkManager

    @Inject
    lateinit var smilProvider: SmilProvider

    @Inject
    lateinit var signature: Signature
    override fun onCreate() {
        super.onCreate()
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        signature.validSignature()
        startJob()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun startJob() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                startReportingCachedFiles(nm)
                startReportingPlayback(nm)
            }
        }

        lifecycleScope.launch {
            val jobMutex = Mutex()
            var reportLogJob: Job? = null
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                smilProvider.currentSmil.collect { smil ->
                    if (smil?.header?.metas?.any { it.collectLogs == true } == true) {
                        fileLog.start()
                        // fileLog.start() runs on every matching emission, but the lock and null
                        // check keep a single reporting job.
                        jobMutex.withLock {
                            if (reportLogJob == null) {
                                reportLogJob = startReportingLogFile(nm, fileLog)
                            }
                        }
                    } else {
                        // The reporting job is cancelled before the log is stopped.
                        jobMutex.withLock {
                            if (reportLogJob != null) {
                                reportLogJob?.cancel()
                                reportLogJob = null
                            }
                        }
                        fileLog.stop()
                    }
                }
            }
        }
        val mutex = Mutex()
        var job: Job? = null
        var startDate = Date(0)
        lifecycleScope.launchWhenCreated {
            nm.timerFlow()
                .onEach { Timber.d("NetworkService timerFlow ") }
                .map { nm.getSmilLastModified() }
                .flatMapLatest { flow { emit(it) } }
                .collect { lastModified ->
                    if (lastModified.after(startDate)) {
                        // startDate begins at the epoch, so the first lastModified loads; later
                        // ticks reload only when the timestamp moves forward.
                        startDate = lastModified
                        mutex.withLock {
                            // Cancelling the previous load first keeps at most one
                            // loadSmil/prefetch pair running, and a newer SMIL replaces one still
                            // downloading.
                            job?.cancel()
                            job = launch {
                                val smil = smilProvider.loadSmil(application)
                                nm.prefetch(getPlaylistPrefetchContent(smil))
                            }
                        }
                    }
                }
        }

        lifecycleScope.launchWhenStarted {
            // This is the same mutex that guards the reload job.
            runStartedJob(mutex)
        }
    }

    private fun getPlaylistPrefetchContent(smil: Smil): Set<ContentElement> {
        // The hash set drops duplicate Prefetch elements that the playlist lists more than once.
        return getPlaylistContentNodes(smil).filterIsInstance<Prefetch>().toHashSet()
    }
}
