/*
 * Builds cold flows of Unit ticks whose delays, emits and condition checks run on the given
 * dispatcher through flowOn, not in the collector's context.
 */
package io.valnevo.utils.coroutines.flow

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

fun timerFlow(
    period: Duration,
    initialDelay: Duration = Duration.ZERO,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
): Flow<Unit> = flow {
    delay(initialDelay)
    // The first tick comes right after initialDelay, before any period wait.
    emit(Unit)
    while (true) {
        delay(period)
        emit(Unit)
    }
}.flowOn(dispatcher)

fun conditionTimerFlow(
    period: Duration,
    condition: () -> Boolean,
    initialDelay: Duration = Duration.ZERO,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
): Flow<Unit> = flow {
    delay(initialDelay)
    // Checked before each tick, so a false result at the start emits nothing.
    while (condition.invoke()) {
        emit(Unit)
        delay(period)
    }
}.flowOn(dispatcher)
