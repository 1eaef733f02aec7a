package io.valnevo.player

import io.valnevo.network.FileCache
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class StartJobCollector(
    private val downloadMutex: Mutex,
    private val launchScope: CoroutineScope,
    private val service: KioskService,

    ) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            downloadMutex.withLock {
                // A set keeps a URL named by both sources only once.
                val contentUrls = hashSetOf<String>()
                // add playlist prefetch content
                val smil = FileCache.loadSmil(service.application)
                smil?.let {
                    service.getPlaylistPrefetchContent(smil).forEach {
                        it.src?.let { src ->
                            contentUrls.add(src)
                        }
                    }
                }
                // add smil cache content
                service.nm.downloadSmilCacheContent().elements?.forEach {
                    it.src?.let { src ->
                        contentUrls.add(src)
                    }
                }
                // supervisorScope returns only after all its children finish, so deletion never
                // overlaps downloads; one child failing does not cancel the rest, and the handler
                // logs its failure, which the catch below cannot see.
                val logFailure = CoroutineExceptionHandler { _, e -> Timber.e(e, "UpdateDeleteContent") }
                withContext(logFailure) { supervisorScope { launchContentUrls(contentUrls, service) } }
                service.nm.deleteContentExceptFor(contentUrls)
            }
        } catch (e: Exception) {
            // Not rethrowing keeps the timer collection running for later ticks.
            e.printStackTrace()
            Timber.e(e, "UpdateDeleteContent")
        }
    }
}
