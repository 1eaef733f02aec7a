/*
 * Cancels a job once the shared state flow holds a value that end contains. The test is substring
 * containment, so with end "a b" the state "a" matches. A value that already matches ends the wait
 * at once.
 */
package io.valnevo.player

import io.valnevo.model.Seq

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

import timber.log.Timber

internal suspend fun KioskActivity.cancelSeqAtEnd(
    element: Seq,
    stateFlow: MutableStateFlow<String>,
    job: Job,
    end: String,
) {
    // Suspends until the flow holds a value contained in end, then cancels job.
    Timber.d("Successful mutableState $element ${stateFlow.first { end.contains(it) }}")
    job.cancel()
}
