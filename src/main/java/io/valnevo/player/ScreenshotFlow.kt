/*
 * Turns a stream of SMIL documents into a stream of Unit values, one per document. For each
 * document, the screenshot timer is restarted before a Unit is emitted.
 */
package io.valnevo.player

import io.valnevo.model.Smil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ScreenshotFlow(
    private val source: Flow<Smil>,
    private val jobScreenshot: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val activity: KioskActivity,
) : Flow<Unit> {
    /**
     * Suspends for as long as the source flow runs, handling each Smil fully before taking the
     * next.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) =
        source.collect(
            ScreenshotMapCollector(
                collector = collector,
                jobScreenshot = jobScreenshot,
                scope = scope,
                activity = activity
            )
        )
}
