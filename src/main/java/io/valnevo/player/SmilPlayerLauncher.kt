package io.valnevo.player

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlin.jvm.internal.Ref

/**
 * Nothing launches until the returned lambda is called with a scope.
 */
internal suspend fun SmilPlayerLauncher(
    activity: KioskActivity,
    jobScreenshot: Ref.ObjectRef<Job?>,
): suspend (CoroutineScope) -> Unit =
    { it: CoroutineScope ->
        it.launch(CoroutineName("Screen Smil Player") + SmilPlayerExceptionHandler()) { supervisorScope {
            // Passing this makes screenshot timers children of a supervisor scope in the player
            // coroutine, so they end with it and a failed timer goes to its own handler.
            SmilScreenshotBlock(
                scope = this,
                activity = activity,
                jobScreenshot = jobScreenshot,
            )
        } }
    }
