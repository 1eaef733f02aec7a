/*
 * Holds a shared US-locale formatter for playlist timestamps and a suspend helper. The helper
 * uploads a file as multipart form data through the given Ktor client and tells the caller whether
 * the server answered with success.
 */
package io.valnevo.network

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.streams.asInput

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Format pattern used for playlist timestamps. */
internal val PLAYLIST_TIMESTAMP_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

/** Sends a multipart request with a file as its body to the given url. */
internal suspend fun reportFileLog(client: HttpClient, urlString: String, zippedLog: File): Boolean {
    val httpResponse = client.post(urlString) {
        setBody(
            MultiPartFormDataContent(
                formData {
                    // The first "file" part carries only the file's name as its value.
                    append(FormPart("file", zippedLog.name))
                    // A second part with the same name carries the file bytes, read from a stream
                    // opened lazily when the body is written.
                    appendInput(
                        "file",
                        Headers.build {
                            append(HttpHeaders.ContentDisposition, "filename=${zippedLog.name}")
                        }
                    ) { zippedLog.inputStream().asInput() }
                }
            )
        )
    }
    // True only for 2xx statuses, such as 200 or 204.
    return httpResponse.status.isSuccess()
}
