package io.valnevo

import android.app.Application
import android.os.Looper
import io.valnevo.model.Smil
import io.valnevo.network.NetworkManager
import io.valnevo.network.createHttpClient
import io.valnevo.player.PlayerSettings
import io.valnevo.player.di.PreferencesModule
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.simpleframework.xml.core.Persister
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A request as the content server received it. */
class Received(val method: String, val path: String, val headers: okhttp3.Headers, val body: String)

/** The content server: serves the files put in [files] under their path, answers POSTs with 200. */
class ContentServer : Dispatcher() {
    private val server = MockWebServer()
    /**
     * Keys are encoded URL paths, such as "/a.jpg", matched against the request's encodedPath.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * A concurrent list, because the server thread appends while the test thread reads.
     */
    val received = CopyOnWriteArrayList<Received>()
    /**
     * When set, the header is added to every response, including POST and 404 answers.
     */
    var lastModified: String? = null
    /**
     * The response code for every POST, 200 by default.
     */
    var postCode = 200

    init {
        server.dispatcher = this
        // Port 0 picks a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * Ends in "/api/", the base that networkManager passes on.
     */
    val base: String get() = server.url("/api/").toString()

    fun url(path: String) = server.url(path).toString()

    fun received(method: String, path: String) = received.filter { it.method == method && it.path == path }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        // The body is cloned before reading, so the recorded request keeps its own buffer unread.
        received += Received(request.method!!, path, request.headers, request.body.clone().readUtf8())
        val response = MockResponse()
        lastModified?.let { response.addHeader("Last-Modified", it) }
        // POST gets postCode with an empty body. HEAD gives 200 or 404, with no body, depending on
        // whether the file exists. Every other method gets the file's bytes or 404.
        return when (request.method) {
            "POST" -> response.setResponseCode(postCode)
            "HEAD" -> if (files.containsKey(path)) response else response.setResponseCode(404)
            else -> files[path]?.let { response.setBody(Buffer().write(it)) } ?: response.setResponseCode(404)
        }
    }
}

/**
 * The Application that Robolectric created for the current test.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** The NetworkManager as NetworkModule builds it, pointed at the test's server. */
fun networkManager(server: ContentServer) = NetworkManager(
    app,
    createHttpClient(app, PreferencesModule().clientIdentifiersProvides(PlayerSettings.getPrefs(app))),
    server.base
)

fun readSmil(xml: String): Smil = Persister().read(Smil::class.java, xml)

/**
 * The archive holds only index.html, with html encoded as UTF-8.
 */
fun wgt(html: String): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use {
        it.putNextEntry(ZipEntry("index.html"))
        it.write(html.toByteArray())
    }
}.toByteArray()

/** Runs the main looper, with its clock, until [condition] holds; fails after about [seconds]. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    // With the default of 20, there are 1000 rounds, each moving the looper clock 20 ms and
    // sleeping 20 ms, so both clocks advance about 20 s. The sleep gives other threads, such as
    // the server, real time to work.
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        if (condition()) return
        Thread.sleep(20)
    }
    // One last check after the final round, so a condition met during the last sleep still passes.
    assertTrue("condition not met in time", condition())
}
