/*
 * Builds a Ktor client on the OkHttp engine and wraps it in HttpClientWrapper. Each request
 * carries device identifiers and storage, CPU and RAM figures as headers. Timeouts are effectively
 * disabled, and failures are retried with growing delays.
 */
package io.valnevo.network

import android.content.Context
import android.os.StatFs
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.valnevo.model.ClientIdentifiers

fun createHttpClient(context: Context, clientIdentifiers: ClientIdentifiers): HttpClientWrapper {
    val smilDir = FileCache.getSmilFilesDir(context)
    // StatFs reads the volume's figures once, at construction, so totalBytes and availableBytes
    // stay as they were when the client was built.
    val stat = StatFs(smilDir.path)

    val httpClient = HttpClient(OkHttp) {
        // DefaultRequest runs this block for each request, so the CPU and memory headers are read
        // again per request.
        install(DefaultRequest) {
            header("identification", clientIdentifiers.identification)
            header("versionName", clientIdentifiers.versionName)
            header("versionCode", clientIdentifiers.versionCode)
            header("manufacturer", clientIdentifiers.manufacturer)
            header("model", clientIdentifiers.model)
            header("osVersion", clientIdentifiers.osVersion)
            header("clid", clientIdentifiers.clid)
            header("totalBytes", stat.totalBytes)
            header("availableBytes", stat.availableBytes)
            header("cpuUsagePercent", getCpuProcessUsage())
            val memoryInfo = getMemoryInfo(context)
            header("ramUsagePercent", memoryInfo.getRamUsagePercent())
            header("ramTotalMB", memoryInfo.getRamTotalMB())
        }
        install(HttpTimeout) {
            // Ktor treats Long.MAX_VALUE as an infinite timeout.
            requestTimeoutMillis = Long.MAX_VALUE
            connectTimeoutMillis = Long.MAX_VALUE
            socketTimeoutMillis = Long.MAX_VALUE
        }
        install(HttpRequestRetry) {
            // Allows up to five retries after the first attempt, on exceptions or 5xx responses.
            retryOnExceptionOrServerErrors(maxRetries = 5)
            exponentialDelay()
        }
    }

    return HttpClientWrapper(httpClient)
}
