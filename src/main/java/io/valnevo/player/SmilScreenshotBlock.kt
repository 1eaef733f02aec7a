/*
 * Drives screenshots from the current SMIL. Null values from the provider are skipped, and each
 * document goes through ScreenshotFlow into the given scope. The ticks are collected with
 * RestartLogger, suspending while the source keeps emitting.
 */
package io.valnevo.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlin.jvm.internal.Ref

internal suspend fun SmilScreenshotBlock(
    scope: CoroutineScope,
    activity: KioskActivity,
    jobScreenshot: Ref.ObjectRef<Job?>,
) =
    ScreenshotFlow(
        source = activity.smilProvider.currentSmil.filterNotNull(),
        jobScreenshot = jobScreenshot,
        scope = scope,
        activity = activity,
    ).collect(RestartLogger())
