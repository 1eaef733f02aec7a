/*
 * Keeps a lifecycle-bound Android service running background coroutines for as long as it exists.
 * On creation it injects its dependencies, checks the signature and then starts four coroutines.
 * The first runs the cached-file and playback reporting routines. The second watches the current
 * SMIL and switches file logging, and the job that reports it, on or off. The third runs the SMIL
 * flow, and the fourth, which starts only once the service is started, shares that flow's mutex.
 * The helpers at the end flatten the SMIL body to collect its prefetch elements.
 */
package io.valnevo.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.valnevo.model.ContentElement
import io.valnevo.model.IElement
import io.valnevo.model.Par
import io.valnevo.model.Prefetch
import io.valnevo.model.Seq
import io.valnevo.model.Smil
import io.valnevo.network.FileLog
import io.valnevo.network.NetworkManager
import io.valnevo.utils.signature.Signature

import java.util.Date
import kotlin.jvm.internal.Ref

import javax.inject.Inject

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock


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
            // repeatOnLifecycle runs the block each time the lifecycle reaches CREATED and cancels
            // it when the lifecycle drops below that state.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                startReportingCachedFiles(nm)
                startReportingPlayback(nm)
            }
        }

        lifecycleScope.launch {
            val jobMutex = Mutex()
            var reportLogJob: Job? = null
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Logging is on only when some header meta has collectLogs == true. A null SMIL,
                // header or metas list counts as off, which cancels and clears the report job and
                // stops the log.
                smilProvider.currentSmil.collect { smil ->
                    if (smil?.header?.metas?.any { it.collectLogs == true } == true) {
                        fileLog.start()
                        jobMutex.withLock {
                            // The null check keeps a single report job alive across repeated SMILs
                            // that enable logging.
                            if (reportLogJob == null) {
                                reportLogJob = startReportingLogFile(nm, fileLog)
                            }
                        }
                    } else {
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
        // These Ref holders let startJobSmilFlow read and replace the current job and start date.
        // The start date begins at the epoch, Date(0).
        val job = Ref.ObjectRef<Job?>()
        val startDate = Ref.ObjectRef<Date?>().apply { element = Date(0) }
        lifecycleScope.launchWhenCreated {
            // Polls the SMIL's Last-Modified and downloads each newer SMIL with its content.
            startJobSmilFlow(nm, startDate, job, mutex, this@KioskService, application, smilProvider)
        }

        lifecycleScope.launchWhenStarted {
            // This is the same mutex that guards the SMIL download job.
            StartJobBlock(mutex, this@KioskService).invoke(this)
        }
    }

    internal fun getPlaylistPrefetchContent(smil: Smil): Set<ContentElement> {
        // A HashSet removes Prefetch elements that are equal by equals and hashCode, even when
        // they sit under different containers.
        return getPlaylistContentNodes(smil).filterIsInstance<Prefetch>().toHashSet()
    }

    /**
     * Every element of the body, with the children of par and seq at any depth.
     */
    private fun getPlaylistContentNodes(smil: Smil): List<IElement> {
        // Each container comes before its children, in document order, so the body [Par[A,
        // Seq[B]], C] yields [Par, A, Seq, B, C]. A null list yields nothing.
        fun nodes(elements: List<IElement>?): List<IElement> = elements.orEmpty().flatMap {
            listOf(it) + when (it) {
                is Par -> nodes(it.elements)
                is Seq -> nodes(it.elements)
                else -> emptyList()
            }
        }
        return nodes(smil.body.elements)
    }
}
