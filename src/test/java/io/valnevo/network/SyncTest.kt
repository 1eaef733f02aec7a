package io.valnevo.network

import android.app.Application
import io.valnevo.app
import io.valnevo.model.Video
import io.valnevo.readSmil
import io.valnevo.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A socket.io-style sync server on this machine. The SMIL's sync URL names no port, so the server
 * listens on https' 443 with a certificate that the JVM is told to trust.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTest {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val server = MockWebServer()
    /**
     * Client frames arrive on the server's threads while the test thread polls them, hence a
     * thread-safe list.
     */
    private val messages = CopyOnWriteArrayList<String>()
    /**
     * Set by onOpen once the upgrade succeeds and null until then, so the test uses it only after
     * the join has been seen.
     */
    private var socket: WebSocket? = null

    @After
    fun tearDown() {
        scope.cancel()
        socket?.close(1001, "done")
        server.shutdown()
    }

    private fun startServer() {
        // The address must be a subject alternative name because the sync URL names the server by
        // that IP, and the TLS client checks the host against the certificate.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        // A temporary PKCS12 file holding only this certificate, which becomes the JVM-wide trust
        // store below.
        val trustStore = File.createTempFile("sync", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            // A KeyStore must be loaded before entries can be set; loading from null gives an
            // empty one.
            load(null, null)
            setCertificateEntry("sync", certificate.certificate)
            trustStore.outputStream().use { store(it, "secret".toCharArray()) }
        }
        // These properties replace the default trust store for TLS clients that build their
        // context from the defaults after this point.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The server presents the same held certificate, so the handshake chains to the trusted
        // entry.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The polling handshake is answered with sid abc, an offer to upgrade to
                // websocket, a 1000 ms ping interval and a 2000 ms timeout.
                request.path!!.contains("transport=polling") ->
                    MockResponse().setBody("""0{"sid":"abc","upgrades":["websocket"],"pingInterval":1000,"pingTimeout":2000}""")
                // Only an upgrade that carries the handshake's sid is accepted; any other path
                // gets 404, so a wrong sid shows up as a failed join.
                request.path!!.contains("transport=websocket&sid=abc") -> MockResponse().withWebSocketUpgrade(
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            socket = webSocket
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            messages += text
                        }
                    })
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The dispatcher is set before start, so no request can reach the default queue
        // dispatcher.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @Test
    fun syncJoinsTheGroupRequestsEachElementAndYieldsToAnotherDevice() {
        startServer()
        // Only the header matters: a meta naming the server, group g and its ids, and one
        // full-screen region marked sync.
        val head = readSmil(
            """<smil><head><meta syncServerUrl="https://127.0.0.1" syncGroupName="g" syncGroupIds="1"/><layout>
            <root-layout width="1920" height="1080"/><region regionName="main" top="0" left="0" width="1920"
            height="1080" sync="true"/></layout></head></smil>"""
        ).header
        val sync = SyncNetworkManager(app)
        // Handing over the metas and regions makes the manager connect and join the group the meta
        // names.
        sync.updateSyncMeta(scope, head.metas, head.layout.regions)
        waitFor { messages.any { it.startsWith("42[\"join_group\"") } }
        // The join frame names the meta's group as groupName.
        assertTrue(messages.first { it.contains("join_group") }.contains("\"groupName\":\"g\""))

        val video = Video().apply { region = "main"; src = "http://content.test/a.mp4" }
        // Before any device has claimed the region, the element may play.
        assertTrue(sync.needPlay(video))
        // A long delay stands for the element's playback, so its cancellation can be watched.
        val job = scope.launch { delay(60_000) }
        // Sent once the socket's sender listens.
        waitFor {
            // The call is retried on every poll because the request goes out only once the sender
            // listens; its value joins region and source with a pipe.
            runBlocking { sync.addHandleJobSync(video, job) }
            messages.any { it.contains("request_set_value") && it.contains("main|http://content.test/a.mp4") }
        }

        // The server pushes a set_value for group g from another device, naming b.mp4 in region
        // main.
        socket!!.send("""42["set_value","g","other-device","main|http://content.test/b.mp4"]""")
        // Another device's value for the region makes the manager cancel the playback job it was
        // handed.
        waitFor { job.isCancelled }
        // The local a.mp4 is now held back in main.
        assertFalse(sync.needPlay(video))
        // The element the other device named may play.
        assertTrue(sync.needPlay(Video().apply { region = "main"; src = "http://content.test/b.mp4" }))
        // Region side was set by no message, so its element still plays.
        assertTrue(sync.needPlay(Video().apply { region = "side"; src = "http://content.test/a.mp4" }))
    }
}
