/*
 * Builds the per-document collector used by ScreenshotFlow. It reads the screenshot interval from
 * the SMIL header metadata, replaces the shared timer job in jobScreenshot, then forwards one Unit
 * downstream.
 */
package io.valnevo.player

import io.valnevo.model.Smil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Restarts the screenshot timer whenever a new SMIL arrives
internal suspend fun ScreenshotMapCollector(
    collector: FlowCollector<Unit>,
    jobScreenshot: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    activity: KioskActivity,
): FlowCollector<Smil> = FlowCollector {
    val ssContent = getScreenshot(it.header.metas)

    // Cancelling first keeps at most one timer running; on the first document the reference is
    // null and nothing is cancelled.
    jobScreenshot.element?.cancel()

    // A failed timer is logged by its handler and, inside the player's supervisor scope, leaves
    // the player running.
    jobScreenshot.element = scope.launch(ScreenshotExceptionHandler()) {
        ScreenshotTimerBlock(
            screenshot = ssContent,
            activity = activity
        )
    }

    collector.emit(Unit)
}
