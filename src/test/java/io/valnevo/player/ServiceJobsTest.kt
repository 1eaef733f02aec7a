/*
 * Tests the service's background jobs against a local content server: fetching a SMIL when the
 * server's last-modified date moves on, downloading its content into files/smil, cache upkeep,
 * reports and identity headers. setUp builds a KioskService without onCreate, gives it the shared
 * network manager and an empty SMIL provider, and serves p1.jpg and p2.mp4, which smilXml refers
 * to from prefetches and an image. The jobs are invoked one at a time. A Date reference stands for
 * the last applied SMIL date and a Job reference receives any launched download, so each test can
 * join the job and read the server's recorded requests.
 */
package io.valnevo.player

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import io.valnevo.ContentServer
import io.valnevo.app
import io.valnevo.network.FileCache
import io.valnevo.network.FileLog
import io.valnevo.network.PlaybackLog
import io.valnevo.networkManager
import io.valnevo.readSmil
import io.valnevo.waitFor
import io.valnevo.player.di.PreferencesModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceJobsTest {
    private val server = ContentServer()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val nm = networkManager(server)
    private lateinit var service: KioskService
    /**
     * A getter, so each use resolves against the app's files directory afresh.
     */
    private val smilDir get() = File(app.filesDir, "smil")

    @Before
    fun setUp() {
        // Played entries persist between tests in PlaybackLog, so they are cleared first.
        PlaybackLog.drainEntries(PlaybackLog.playedFiles)
        // The service as the component leaves it, without onCreate and its signature check.
        service = Robolectric.buildService(KioskService::class.java).get()
        service.nm = nm
        service.smilProvider = SmilProvider()
        server.files["/media/p1.jpg"] = byteArrayOf(1)
        server.files["/media/p2.mp4"] = byteArrayOf(2)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    /** A SMIL whose prefetch elements stand in a seq and a nested par, one of them twice. */
    private fun smilXml(meta: String = "") = """<smil><head><meta $meta/><layout><root-layout width="1920" height="1080"/>
        <region regionName="main" top="0" left="0" width="1920" height="1080"/></layout></head><body><seq>
        <prefetch src="${server.url("/media/p1.jpg")}"/><par><prefetch src="${server.url("/media/p2.mp4")}"/>
        <prefetch src="${server.url("/media/p1.jpg")}"/></par><img src="${server.url("/media/p1.jpg")}" region="main" dur="5"/>
        </seq></body></smil>"""

    @Test
    fun newerLastModifiedDownloadsTheSmilAndItsContentThenPublishesIt() {
        // A last-modified date later than the applied Date(0) is what makes the flow download.
        server.lastModified = "Wed, 16 Dec 2026 05:00:00 GMT"
        server.files["/api/smil"] = smilXml().toByteArray()
        scope.launch {
            // The flow keeps running until tearDown cancels the scope, so it is launched and the
            // test waits for its result.
            startJobSmilFlow(nm, Ref.ObjectRef<Date?>().apply { element = Date(0) }, Ref.ObjectRef(), Mutex(),
                service, app, service.smilProvider)
        }
        // Once the SMIL is published, the file and status checks below already hold.
        waitFor { service.smilProvider.smil != null }
        assertTrue(File(smilDir, "p1.jpg").exists() && File(smilDir, "p2.mp4").exists())
        assertTrue(File(smilDir, FileCache.SMIL_FILENAME).exists())
        assertTrue(server.received("POST", "/api/smil/status").single().body.contains("upload_success"))
        // p1.jpg appears in three places yet is downloaded only once.
        assertEquals(1, server.received("GET", "/media/p1.jpg").size)
    }

    @Test
    fun anUnchangedLastModifiedDownloadsNothing() {
        val date = Date(1_000)
        val job = Ref.ObjectRef<Job?>()
        runBlocking {
            // The applied date equals the incoming one, so nothing is launched.
            SmilFlatMapLatest(Ref.ObjectRef<Date?>().apply { element = date }, job, scope, nm, Mutex(), service, app,
                service.smilProvider).invoke(FlowCollector {}, Date(1_000))
        }
        assertNull(job.element)
        // Not even the SMIL itself is requested.
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun aFailedContentFetchPostsUploadErrorAndTheSameDateIsTriedAgain() {
        server.files["/api/smil"] = smilXml().toByteArray()
        // Without p2.mp4 the content fetch fails part way through.
        server.files.remove("/media/p2.mp4")
        val applied = Ref.ObjectRef<Date?>().apply { element = Date(0) }
        val job = Ref.ObjectRef<Job?>()
        val update = SmilFlatMapLatest(applied, job, scope, nm, Mutex(), service, app, service.smilProvider)
        // join waits for the launched download so its outcome can be checked.
        runBlocking { update.invoke(FlowCollector {}, Date(1_000)); job.element!!.join() }
        assertTrue(server.received("POST", "/api/smil/status").single().body.contains("upload_error"))
        // Neither the missing file nor the SMIL is kept after the error.
        assertFalse(File(smilDir, "p2.mp4").exists())
        assertNull(service.smilProvider.smil)

        server.files["/media/p2.mp4"] = byteArrayOf(2)
        // The same date launches a new download, so the failure left the applied date unchanged;
        // this time it succeeds.
        runBlocking { update.invoke(FlowCollector {}, Date(1_000)); job.element!!.join() }
        assertTrue(server.received("POST", "/api/smil/status").last().body.contains("upload_success"))
        // Success records the date as applied.
        assertEquals(Date(1_000), applied.element)
    }

    @Test
    fun cacheUpkeepDownloadsThePrefetchAndCacheContentAndDeletesTheRest() {
        server.files["/media/c1.jpg"] = byteArrayOf(3)
        // The cache list names one file the server has and one it lacks.
        server.files["/api/smil/cachecontent"] = ("<smil><prefetch src=\"${server.url("/media/c1.jpg")}\"/>" +
            "<prefetch src=\"${server.url("/media/gone.jpg")}\"/></smil>").toByteArray()
        // Saving the SMIL gives upkeep its prefetch list, p1 and p2, to keep.
        runBlocking { FileCache.saveSmil(app, readSmil(smilXml())) }
        // A file named by neither list; the final listing shows it gone.
        File(smilDir, "old.jpg").writeText("stale")
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Failures thrown on other threads would reach the default handler, so catching them here
        // shows gone.jpg's error stayed inside the job.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            runBlocking { StartJobCollector(Mutex(), scope, service).emit(Unit) }
        } finally {
            // Restored in finally so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // The server has no gone.jpg: nothing is saved under its name, and its failure is logged.
        assertEquals(setOf("p1.jpg", "p2.mp4", "c1.jpg", FileCache.SMIL_FILENAME), smilDir.list()!!.toSet())
        // No exception escaped the upkeep.
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun serviceReportsCachedFilesPlaybackAndTheZippedLogWhileAMetaCollectsLogs() {
        // A file already in the cache, to be named in the cache report.
        File(smilDir, "p1.jpg").writeBytes(byteArrayOf(1))
        PlaybackLog.addEntry(server.url("/media/p1.jpg"))
        // The log writer must exist before write and works in the test's scope.
        service.fileLog = FileLog(app, scope)
        service.fileLog.write("a logged line")
        // collectLogs on the meta makes the service send its log.
        service.smilProvider.smil = readSmil(smilXml("collectLogs=\"true\""))
        // What onCreate runs after the signature check, in the service's created lifecycle.
        KioskService::class.java.getDeclaredMethod("startJob").apply { isAccessible = true }.invoke(service)
        (service.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // The three posts may arrive in any order, so the wait covers all of them.
        waitFor {
            listOf("cache", "playback").all { server.received("POST", "/api/smil/report/$it").isNotEmpty() } &&
                server.received("POST", "/api/smil/logs").isNotEmpty()
        }
        // The cached filenames travel in a header, not the body.
        assertEquals("p1.jpg", server.received("POST", "/api/smil/report/cache").first().headers["cachedFiles"])
        assertTrue(server.received("POST", "/api/smil/report/playback").first().body.contains("\"filename\":\"p1.jpg\""))
        // An accepted playback report drains the log.
        waitFor { PlaybackLog.playedFiles.isEmpty() }
        val log = server.received("POST", "/api/smil/logs").first().body
        // The body names a .gz entry and holds the ZIP signature PK.
        assertTrue(log.contains(".gz") && log.contains("PK"))
    }

    @Test
    fun playbackEntriesStayUntilTheServerAcceptsThem() {
        PlaybackLog.addEntry(server.url("/media/p1.jpg"))
        // A rejected report leaves the entry to be sent again.
        server.postCode = 400
        assertFalse(runBlocking { nm.reportPlayback() })
        assertEquals(1, PlaybackLog.playedFiles.size)
        server.postCode = 200
        assertTrue(runBlocking { nm.reportPlayback() })
        assertTrue(PlaybackLog.playedFiles.isEmpty())
        // The same file played again while a report is on its way stays for the next report.
        PlaybackLog.addEntry(server.url("/media/p1.jpg"))
        // sent stands for the entries a report read before sending.
        val sent = PlaybackLog.playedFiles
        PlaybackLog.addEntry(server.url("/media/p1.jpg"))
        // Draining only what was sent leaves the later entry for the same file in place.
        PlaybackLog.drainEntries(sent)
        assertEquals(1, PlaybackLog.playedFiles.size)
    }

    @Test
    fun identityPersistsAndEveryRequestCarriesItWithTheDeviceFigures() {
        val prefs = PlayerSettings.getPrefs(app)
        // Two providers over the same preferences must give the same identifiers, so they are
        // stored on first use.
        val first = PreferencesModule().clientIdentifiersProvides(prefs)
        val second = PreferencesModule().clientIdentifiersProvides(PlayerSettings.getPrefs(app))
        assertEquals(first, second)
        assertEquals(first.identification, prefs.getString("identification", null))
        // Any request would do; this one is used only to read its headers.
        runBlocking { nm.reportCachedFiles() }
        val headers = server.received.single().headers
        assertEquals(first.identification, headers["identification"])
        assertEquals(first.clid, headers["clid"])
        for (name in listOf("versionName", "versionCode", "manufacturer", "model", "osVersion", "totalBytes",
                "availableBytes", "cpuUsagePercent", "ramUsagePercent", "ramTotalMB")) {
            // Passing the name as the message shows which header is missing.
            assertTrue(name, headers[name] != null)
        }
    }
}
