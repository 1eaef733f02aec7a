/*
 * Logs each Date collected from a flow at debug level via Timber.
 */
package io.valnevo.player

import java.util.Date

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

object SmilEndLogger : FlowCollector<Date> {
    override suspend fun emit(value: Date) {
        Timber.d("NetworkService end3 $value")
    }
}
