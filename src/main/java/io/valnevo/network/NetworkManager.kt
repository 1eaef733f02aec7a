/*
 * Resolves playlist and media URLs to local files in the SMIL files directory, downloading them
 * from the server when needed, and posts status, screenshots, cache listings and playback data
 * back to it. Every download goes through downloadIntoFile, which writes a temp file and then
 * moves it over the target, so a cached file is either the earlier copy or a complete new one. A
 * cached file is named after the last path segment of its URL. For a .wgt package, getContent
 * unzips it into a folder named after the file and returns that folder's index.html.
 * deleteContentExceptFor prunes the directory against a set of URLs still in use.
 */
package io.valnevo.network

import android.app.Application
import android.net.Uri
import androidx.core.net.toUri
import com.google.gson.Gson
import io.ktor.client.call.body
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully
import io.valnevo.model.ContentElement
import io.valnevo.model.Smil
import io.valnevo.model.SmilCacheContent
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.simpleframework.xml.core.Persister
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Date

/*
 * Works as repo: Decides which content to access (local or from the net)
 */
class NetworkManager(private val context: Application, clientWrapper: HttpClientWrapper, host: String) {
    private val urlEndpoint = SmilEndpoints(host)
    private val smilDirectory = FileCache.getSmilFilesDir(context)
    private val gson = Gson()
    private val client = clientWrapper.client

    /**
     * Sends a HEAD request for the playlist and parses its Last-Modified header with
     * PLAYLIST_TIMESTAMP_FORMAT. Returns null on a non-success status, on a missing header or on
     * any exception, parse errors included.
     */
    suspend fun getSmilTimestamp(): Date? {
        return try {
            client.head(urlEndpoint.PLAYLIST).let { response ->
                if (response.status.isSuccess()) {
                    response.headers["Last-Modified"]?.let {
                        PLAYLIST_TIMESTAMP_FORMAT.parse(it)
                    }
                } else {
                    null
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "smilUpdater")
            null
        }
    }

    suspend fun getContent(url: String, fromCache: Boolean = true): Uri? {
        Timber.d("Successful1 statrt response! $url")
        val urlHex = url.toHttpUrl().pathSegments.last()
        Timber.d("getContent urlHex(%s)", urlHex)

        // Streams are handed back as their remote URI and are never downloaded.
        if (urlHex.endsWith(".m3u8")) {
            return url.toUri()
        }

        var targetFile: File = File(smilDirectory, urlHex)
        // Downloads when the cache is bypassed or the file is absent.
        if (!(fromCache && targetFile.exists())) {
            targetFile = downloadIntoFile(url, urlHex)
        }

        // A .wgt is unzipped on every call, cached or not. For example, abc.wgt unpacks into
        // smilDirectory/abc, and the result is abc/index.html.
        if (targetFile.path.endsWith(".wgt")) {
            val filename = targetFile.nameWithoutExtension
            val nestedDir = File(smilDirectory, filename)
            targetFile.unzip(nestedDir)
            targetFile = File(nestedDir, "index.html")
        }

        return targetFile.toUri()
    }

    /**
     * The target name is the caller's key, such as a path segment, "smil_net" or "cachecontent". A
     * non-success status or an I/O error propagates as an exception, and the target is left
     * untouched.
     */
    private suspend fun downloadIntoFile(sourceUrl: String, targetFilename: String): File {
        val targetFile = File(smilDirectory, targetFilename)
        val tmpFile = FileCache.getTmpFile(context, targetFilename)

        Timber.d("urlHex(%s) fetching started", targetFilename)
        client.prepareGet(sourceUrl) {
        }.execute { httpResponse: HttpResponse ->
            // An error status is not content: nothing is saved and the caller gets the failure.
            if (!httpResponse.status.isSuccess())
                throw IOException("$sourceUrl: ${httpResponse.status}")
            val channel: ByteReadChannel = httpResponse.body()
            // Written and closed here, so the file is whole before it is moved.
            tmpFile.outputStream().use { channel.copyTo(it) }

            Timber.d("urlHex(%s) fetching finished", targetFilename)
            // Replacing the existing file in one move keeps readers of the target from ever seeing
            // a half-written download.
            Files.move(
                tmpFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        }

        return targetFile
    }

    // destructive
    fun deleteContentExceptFor(contentUrlsToKeep: Set<String>) {
        // Files are matched by bare name: the fixed safety names plus the last path segment of
        // each kept URL. Anything else in the directory is deleted.
        val filesToKeep = DEFAULT_SAFETY_FILE + contentUrlsToKeep.map { it.toHttpUrl().pathSegments.last() }
        FileCache.getSmilFilesDir(context).listFiles { _, name ->
            name !in filesToKeep
        }?.forEach {
            Timber.d("delete Content ${it.absoluteFile}")
            it.delete()
        }

        // The whole temp directory is emptied, so running this while downloadIntoFile is writing
        // would remove its temp file before the move.
        FileCache.getSmilFilesTmpDir(context).listFiles()?.forEach {
            Timber.d("delete TmpFiles ${it.absoluteFile}")
            it.deleteRecursively()
        }
    }

    /**
     * Names always spared by deleteContentExceptFor. "smil_net" is the name under which
     * downloadSmil stores the playlist.
     */
    val DEFAULT_SAFETY_FILE= listOf(
        "smil_local",
        "smil_net",
        "holderimage.jpg",
        "progress.mp4",
    )

    /**
     * Throws if the element has no src. A file that already exists is returned as it is, with no
     * .wgt unzipping, so a cached package yields the .wgt file itself rather than its index.html.
     */
    suspend fun getContentUri(element: ContentElement): Uri? {
        val src = element.src!!
        val urlHex = src.toHttpUrl().pathSegments.last()
        val targetFile = File(smilDirectory, urlHex)
        Timber.d("Successful file = $targetFile  ${targetFile.exists()} $src")
        return if (targetFile.exists()) {
            targetFile.toUri()
        } else {
            Timber.d("Successful BOOO file = $targetFile ${targetFile.exists()} $src")
            getContent(src)
        }
    }

    suspend fun getWebWGT(url: String): String {
        val urlHex = url.toHttpUrl().pathSegments.last()
        val targetFile = File(smilDirectory, urlHex)
        val filename = targetFile.nameWithoutExtension

        val nestedDir = File(smilDirectory, filename)
        val sourceFilePath = File(nestedDir, "index.html")

        if (!urlHex.endsWith(".wgt")) {
            return url
        }

        // A web view loads the page by its file:// URL, not by a bare path.
        return if (sourceFilePath.exists()) {
            sourceFilePath.toUri().toString()
        } else {
            // The index.html URL is returned after the download, and getContent's exceptions
            // propagate.
            getContent(url)
            sourceFilePath.toUri().toString()
        }
    }

    /**
     * Serialized by Gson as the JSON body of sendStatus, with null fields omitted by Gson's
     * default settings.
     */
    data class Status(val status: String, val reason: String? = null, var errorMessage: String? = null)

    /**
     * The playlist is saved as "smil_net" before parsing with Simple XML. Any download or parse
     * failure is logged and turned into null, and a file that fails to parse stays on disk.
     */
    suspend fun downloadSmil(): Smil? {
        return try {
            val sourcePath = downloadIntoFile(urlEndpoint.PLAYLIST, "smil_net")
            val xml = InputStreamReader(FileInputStream(sourcePath)).use { it.readText() }
            val serializer = Persister()
            serializer.read(Smil::class.java, xml)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "loadOnlyNetSmil")
            null
        }
    }

    /**
     * Fire-and-forget: exceptions are only logged, and a non-success status is ignored.
     */
    suspend fun sendStatus(status: Status) {
        try {
            Timber.d("NetworkService sendStatus")

            client.post(urlEndpoint.STATUS) {
                header("Content-Type", "application/json")
                setBody(gson.toJson(status))
            }.also { response: HttpResponse ->
                if (response.status.isSuccess()) {
                    Timber.d("NetworkService makeRequest sendStatus ${response.status.value}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "tryCatch")
        }
    }

    /**
     * The multipart body holds a plain part named "file" with the value "screen.jpg", and a binary
     * part under the same name carrying the raw bytes with filename image.jpg. Exceptions are only
     * logged.
     */
    suspend fun sendScreen(screenByteArray: ByteArray) {
        try {
            Timber.d("NetworkService sendScreen " + screenByteArray.size)

            client.post(urlEndpoint.SCREENSHOT) {
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(FormPart("file", "screen.jpg"))
                            appendInput(
                                "file",
                                Headers.build {
                                    append(HttpHeaders.ContentDisposition, "filename=image.jpg")
                                },
                            )
                            {
                                buildPacket { writeFully(screenByteArray) }
                            }
                        },
                    )
                )
            }.also { response ->
                if (response.status.isSuccess()) {
                    Timber.d("NetworkService makeRequest sendScreen ${response.status.value}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "tryCatch")
        }
    }

    /**
     * Unlike downloadSmil, download and parse failures reach the caller. The manifest is stored as
     * "cachecontent".
     */
    @Throws(IOException::class)
    suspend fun downloadSmilCacheContent(): SmilCacheContent {
        val targetFile = downloadIntoFile(urlEndpoint.CACHE_CONTENT, "cachecontent")
        val xml: String = InputStreamReader(FileInputStream(targetFile)).use { it.readText() }
        val serializer = Persister()

        return serializer.read(SmilCacheContent::class.java, xml)
    }

    /**
     * Sends the cached file names comma-joined in a single header and reports whether the server
     * accepted them. Network exceptions propagate.
     */
    suspend fun reportCachedFiles(): Boolean {
        val cacheFiles = FileCache.listLoadedFilesNames(context)
        client.post(urlEndpoint.REPORT_CACHE) {
            header("cachedFiles", cacheFiles.joinToString(","))
        }.also { response ->
            return response.status.isSuccess()
        }
    }

    /**
     * Snapshots the played entries before sending, and passes that same snapshot to drainEntries
     * only after a success status, so entries logged during the request are not part of this
     * drain. Returns false otherwise, and exceptions propagate.
     */
    suspend fun reportPlayback(): Boolean {
        val playbackEntries = PlaybackLog.playedFiles
        val entitiesJson = gson.toJson(playbackEntries)
        client.post(urlEndpoint.REPORT_PLAYBACK) {
            header("Content-Type", "application/json")
            setBody(entitiesJson)
        }.apply {
            if (this.status.isSuccess()) {
                PlaybackLog.drainEntries(playbackEntries)
                return true
            }
            return false
        }
    }

    /**
     * Delegates to the top-level reportFileLog with this client and the log endpoint.
     */
    suspend fun reportFileLog(zippedLog : File) : Boolean = reportFileLog(client, urlEndpoint.REPORT_LOGS, zippedLog)
}
