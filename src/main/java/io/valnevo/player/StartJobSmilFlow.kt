/*
 * Polls the SMIL timestamp every 30 seconds on the IO dispatcher and skips values equal to the
 * previous one. Each changed timestamp goes to SmilFlatMapLatest inside its own inner flow.
 * flatMapLatest cancels a still-running inner flow when a newer timestamp arrives, so only the
 * latest change is processed to completion. The session date, job reference and download mutex are
 * shared mutable state handed to that handler, and SmilEndLogger collects the results.
 */
package io.valnevo.player

import android.app.Application
import io.valnevo.network.NetworkManager
import io.valnevo.utils.coroutines.flow.timerFlow
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex

/**
 * The opt-in is required because flatMapLatest is marked experimental in kotlinx.coroutines.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun CoroutineScope.startJobSmilFlow(
    nm: NetworkManager,
    sessionLastModified: Ref.ObjectRef<Date?>,
    job: Ref.ObjectRef<Job?>,
    downloadMutex: Mutex,
    service: KioskService,
    application: Application,
    smilProvider: SmilProvider,
) {
    // Poll the SMIL timestamp every 30 seconds and handle only the latest change
    SmilTimestampFlow(
            timerFlow(30.seconds, dispatcher = Dispatchers.IO),
            nm
            )
                .distinctUntilChanged()
                .flatMapLatest { newLastModified ->
                    flow {
                        // The outer scope is passed, not the inner flow's collector context.
                        SmilFlatMapLatest(sessionLastModified, job, this@startJobSmilFlow, nm, downloadMutex, service, application, smilProvider)
                            .invoke(this, newLastModified)
                    }
                }
                .flowOn(Dispatchers.IO) // Changes the context where this flow is executed by "upstream operator"
            .collect(SmilEndLogger)
}
