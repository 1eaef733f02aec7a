package io.valnevo.player

import android.app.Application

import io.valnevo.network.FileCache
import io.valnevo.network.NetworkManager

import java.util.Date
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

internal class SmilFlatMapLatest(
    /**
     * sessionLastModified temp value to keep the latest smil
     */
    private val sessionLastModified: Ref.ObjectRef<Date?>,
    /**
     * Download smil file for prefetch cancel previous job if any
     * send status as upload_success or upload_error
     */
    private val job: Ref.ObjectRef<Job?>,
    private val ioScope: CoroutineScope,
    private val networkManager: NetworkManager,
    private val downloadMutex: Mutex,
    private val service: KioskService,
    private val context: Application,
    private val smilProvider: SmilProvider,
) {

    suspend fun invoke(collector: FlowCollector<Date>, value: Date?) {
        // Emits the date only when it differs from the last applied one, and null is dropped. The
        // date goes downstream as soon as the job is launched, not after it finishes.
        collector.emitAll(flow<Date?> { emit(value) }
            .filter { it != sessionLastModified.element }
            .filterNotNull()
            .onEach { curdt ->
                // A newer date replaces any prefetch still running.
                job.element?.cancel()
                job.element = ioScope.launch {
                    try {
                        // The mutex keeps downloads from overlapping while a cancelled job is
                        // still unwinding.
                        downloadMutex.withLock {
                            Timber.d("[NetworkService prefetchPlaylist1 $curdt")
                            // The date is recorded only after the smil and its content arrive, so
                            // a null download or a failed fetch lets the same date retry.
                            networkManager.downloadSmil()?.let { smil ->
                                // All content fetches must finish first. A failed fetch, or a null
                                // src, throws out of this scope to the catch below.
                                coroutineScope {
                                    service.getPlaylistPrefetchContent(smil).map { contentEl ->
                                        launch {
                                            networkManager.getContent(contentEl.src!!)
                                        }
                                    }.joinAll()
                                }
                                sessionLastModified.element = curdt

                                networkManager.sendStatus(
                                    NetworkManager.Status(
                                        "upload_success"
                                    )
                                )
                                // The smil is cached and published only after its content is
                                // fetched.
                                FileCache.saveSmil(context, smil)
                                smilProvider.smil = smil
                            }
                        }
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        Timber.e(e, "Smil Updater")
                        networkManager.sendStatus(
                            NetworkManager.Status(
                                "upload_error",
                                "PARSE",
                                e.message
                            )
                        )
                    }
                }
            })
    }
}
