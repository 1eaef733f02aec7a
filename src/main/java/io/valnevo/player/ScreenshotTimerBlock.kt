/*
 * Runs a timer flow on Dispatchers.IO, built from the SMIL's screenshot seconds and a fixed five
 * seconds, capturing a screenshot on each tick.
 */
package io.valnevo.player

import io.valnevo.utils.coroutines.flow.timerFlow
import kotlinx.coroutines.Dispatchers
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal suspend fun ScreenshotTimerBlock(screenshot: Int, activity: KioskActivity) = timerFlow(
    screenshot.toDuration(DurationUnit.SECONDS),
    5.toDuration(DurationUnit.SECONDS),
    Dispatchers.IO
)
    .collect(ScreenshotCollector(activity))
