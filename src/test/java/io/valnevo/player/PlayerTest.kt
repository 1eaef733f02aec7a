/*
 * Drives the player activity through Robolectric. setUp hands a fresh KioskActivity its network
 * manager, sync manager, SMIL provider and renderer by hand and attaches a FrameLayout to its
 * window; play then feeds a SMIL into loadContent on the IO scope. Tests read the shared
 * PlaybackLog, the content server's request record and a state flow that receives a seq's id when
 * it ends, to check playback order, caching, timing rules and recovery after failures. The rest
 * covers region release, the screenshot timer and its failures, and the settings panel opened by
 * quick taps.
 */
package io.valnevo.player

import android.app.Application
import android.graphics.Bitmap
import android.os.HandlerThread
import android.view.PixelCopy
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import io.valnevo.ContentServer
import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.network.PlaybackLog
import io.valnevo.network.SyncNetworkManager
import io.valnevo.networkManager
import io.valnevo.player.view.GLWebView
import io.valnevo.player.view.PlaylistRenderer
import io.valnevo.player.view.RegionRenderImpl
import io.valnevo.readSmil
import io.valnevo.waitFor
import io.valnevo.wgt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import io.valnevo.smilplayer.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerTest {
    private val server = ContentServer()
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var activity: KioskActivity
    private lateinit var content: FrameLayout

    @Before
    fun setUp() {
        // PlaybackLog is shared across tests, so it is emptied before each one and assertions can
        // count from zero.
        PlaybackLog.drainEntries(PlaybackLog.playedFiles)
        // The activity as the component leaves it, without onCreate and its signature check.
        activity = Robolectric.buildActivity(KioskActivity::class.java).get()
        // The fields are set directly because onCreate, which would wire them, is not run; the
        // network manager points at the local content server.
        activity.nm = networkManager(server)
        activity.syncNetworkManager = SyncNetworkManager(activity)
        activity.smilProvider = SmilProvider()
        activity.playlistRenderer = PlaylistRenderer(activity)
        content = FrameLayout(activity)
        // Adding content to the window manager attaches it to a window, which region rendering
        // waits for before posting to it.
        activity.windowManager.addView(content, WindowManager.LayoutParams())
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    /**
     * Every SMIL shares a head with restart 20 and one full-screen region named main; only the
     * body changes.
     */
    private fun smil(body: String) = readSmil(
        """<smil><head><meta restart="20"/><layout><root-layout width="1920" height="1080"/>
        <region regionName="main" top="0" left="0" width="100%" height="100%"/></layout></head>
        <body>$body</body></smil>"""
    )

    private fun play(body: String, state: MutableStateFlow<String>) {
        activity.smilProvider.smil = smil(body)
        // loadContent keeps running and picks up each later SMIL put in the provider, so it is
        // launched rather than awaited.
        scope.launch { activity.loadContent(content, state) }
    }

    @Test
    fun loadContentPlaysTheSeqFromTheServerThenFromTheCache() {
        server.files["/media/a.jpg"] = byteArrayOf(1, 2, 3)
        server.files["/media/b.mp4"] = byteArrayOf(4, 5, 6)
        // wgt builds a widget archive with an index page, which the player unpacks under smil/w.
        server.files["/media/w.wgt"] = wgt("<html>widget</html>")
        val media = server.url("/media/")
        val state = MutableStateFlow("Test")
        // repeatCount 2 runs prefetch, image, video and widget twice; the zero durations keep the
        // run short.
        play(
            """<seq id="s1" repeatCount="2"><prefetch src="${media}a.jpg"/>
            <img src="${media}a.jpg" region="main" dur="0s"/><video src="${media}b.mp4" region="main"/>
            <ref src="${media}w.wgt" region="main" dur="0"/></seq>""", state
        )
        // Robolectric loads no pages, so each poll finishes any web view still loading a URL;
        // without this the widget would never end and s1 would never be published.
        waitFor {
            // The page load completes as a browser would report it.
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<GLWebView>()
                .filter { it.loadStatus.get() == GLWebView.LoadStatus.LOADING && shadowOf(it).lastLoadedUrl != null }
                .forEach { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
            // The seq publishes its id in state only when both repeats are done.
            state.value == "s1"
        }
        // Prefetch is not logged as playback, so only the three shown elements appear, in order,
        // once per repeat.
        assertEquals(listOf("a.jpg", "b.mp4", "w.wgt", "a.jpg", "b.mp4", "w.wgt"), PlaybackLog.playedFiles.map { it.filename })
        // Each file is fetched once: a.jpg by the prefetch, the other two on first play, and the
        // second repeat reads all three from the cache.
        for (file in listOf("a.jpg", "b.mp4", "w.wgt")) assertEquals(1, server.received("GET", "/media/$file").size)
        // The widget is the last element, so its web view is the one left in content.
        val web = content.getChildAt(0) as GLWebView
        assertEquals("file://" + activity.filesDir.absolutePath + "/smil/w/index.html", shadowOf(web).lastLoadedUrl)
        // The head's restart meta sets the sleep time.
        assertEquals(20, activity.SLEEP_TIME)
    }

    @Test
    fun parBeginWaitsForTheSeqIdAndTheSeqEndStopsIt() {
        // The same one-byte file under three names; only the filenames in the log matter.
        for (file in listOf("a.jpg", "b.jpg", "c.jpg")) server.files["/media/$file"] = byteArrayOf(1)
        val media = server.url("/media/")
        // The inner par begins when seq first ends and repeats twice; the indefinite seq ends when
        // first ends.
        play(
            """<par><seq id="first"><img src="${media}a.jpg" region="main" dur="0"/></seq>
            <par begin="first" repeatCount="2"><img src="${media}b.jpg" region="main" dur="0"/></par>
            <seq end="first" repeatCount="indefinite"><img src="${media}c.jpg" region="main" dur="1"/></seq></par>""",
            MutableStateFlow("Test")
        )
        // After the second b.jpg, another 1.5 s gives any extra play time to show up in the log.
        waitFor { PlaybackLog.playedFiles.count { it.filename == "b.jpg" } == 2 }
        Thread.sleep(1500)
        val played = PlaybackLog.playedFiles.map { it.filename }
        // The par with begin="first" could only start after first's image.
        assertTrue(played.indexOf("b.jpg") > played.indexOf("a.jpg"))
        assertEquals(2, played.count { it == "b.jpg" })
        // The indefinite seq was stopped when "first" ended, within its first 1 s image.
        assertTrue(played.count { it == "c.jpg" } <= 1)
    }

    @Test
    fun aFailedPlaybackOrAnEmptyRepeatStillLetsTheNextSmilPlay() {
        server.files["/media/a.jpg"] = byteArrayOf(1)
        val state = MutableStateFlow("Test")
        // An indefinite seq with nothing in it ends at once and publishes its id.
        play("""<seq id="s" repeatCount="indefinite"/>""", state)
        // The state reaches s only if an empty indefinite seq ends instead of looping forever.
        waitFor { state.value == "s" }
        // A body with no elements ends its playback with an error.
        activity.smilProvider.smil = smil("").apply { header.metas.first().restart = 30 }
        // SLEEP_TIME reaching 30 shows the loop read the next SMIL after the failed one.
        waitFor { activity.SLEEP_TIME == 30 }
        // An empty indefinite par must also end, so the image after it plays and p is published.
        activity.smilProvider.smil = smil(
            """<seq id="p"><par repeatCount="indefinite"/>
            <img src="${server.url("/media/a.jpg")}" region="main" dur="0"/></seq>"""
        )
        waitFor { state.value == "p" }
        // Only the image was logged, once; neither empty container added entries.
        assertEquals(listOf("a.jpg"), PlaybackLog.playedFiles.map { it.filename })
    }

    @Test
    fun releasingARegionTakesItsWebViewAway() {
        val root = RootLayout().apply { width = 64; height = 48 }
        // The region fills the whole 64 by 48 root.
        val region = RegionRenderImpl(content, Region("main", "0", "0", "64", "48"), root, null)
        // A post from another thread while the view is being attached could be lost.
        waitFor { content.isAttachedToWindow }
        // playWeb suspends, so it runs in the scope while the test polls for the view.
        scope.launch { region.playWeb("file:///index.html", 0) }
        waitFor { content.getChildAt(0) is GLWebView }
        // As the GL thread does when a new layout replaces this one.
        region.release()
        // The view's removal is done on the main looper; idling it runs the removal before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse((0 until content.childCount).any { content.getChildAt(it) is GLWebView })
    }

    @Test
    fun screenshotTimerTakesTheMetaPeriodAndPostsAJpeg() {
        val frame = FrameLayout(activity)
        // The renderer's surface needs a real size before it can be captured, so it sits in a 64
        // by 48 frame.
        frame.addView(activity.playlistRenderer.surfaceView, FrameLayout.LayoutParams(64, 48))
        content.addView(frame)
        waitFor { activity.playlistRenderer.surfaceView.width == 64 }
        // The collector stores the screenshot timer's job here.
        val job = Ref.ObjectRef<Job?>()
        val smil = smil("")
        smil.header.metas.first().screenshot = 1
        // Emitting a SMIL whose meta asks for a screenshot every second starts the timer in scope.
        runBlocking { ScreenshotMapCollector(FlowCollector {}, job, scope, activity).emit(smil) }
        // The first capture follows the fixed 5 s delay, the next one the meta's 1 s period.
        waitFor(10) { server.received("POST", "/api/smil/screenshot").size >= 2 }
        // The upload is multipart; the filename field and the JFIF marker of a JPEG header show an
        // image was posted.
        val upload = server.received("POST", "/api/smil/screenshot").first()
        assertTrue(upload.body.contains("filename=image.jpg"))
        assertTrue(upload.body.contains("JFIF"))
    }

    @Test
    fun aFailedCaptureGivesNoScreenshotAndAFailedTimerLeavesTheNextOneToStart() {
        val thread = HandlerThread("copy").apply { start() }
        // withTimeout fails the test instead of letting it hang if the listener never resumes the
        // continuation.
        val bitmap = runBlocking {
            withTimeout(2000) {
                suspendCancellableCoroutine<Bitmap?> {
                    // An error result from PixelCopy must resume the continuation with null rather
                    // than a bitmap.
                    CaptureSurfaceCopyListener(it, activity, thread).onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA)
                }
            }
        }
        assertNull(bitmap)

        // The surface is not laid out yet, so the timer's first capture throws.
        val job = Ref.ObjectRef<Job?>()
        // The launcher watches the provider's SMILs and keeps the screenshot timer's job in job.
        runBlocking { SmilPlayerLauncher(activity, job).invoke(scope) }
        activity.smilProvider.smil = smil("").apply { header.metas.first().screenshot = 1 }
        // The timer's job ends once its first capture has thrown.
        waitFor(10) { job.element?.isCompleted == true }
        // A new SMIL object with the same meta starts a new timer even though the last one failed.
        activity.smilProvider.smil = smil("").apply { header.metas.first().screenshot = 1 }
        waitFor { job.element?.isActive == true }
    }

    @Test
    fun fiveQuickTapsShowTheSettingsWhoseConfirmSetsTheWebLayer() {
        val root = activity.layoutInflater.inflate(R.layout.activity_kiosk, null) as ViewGroup
        val settings = root.findViewById<View>(R.id.settings)
        val overlay = root.findViewById<View>(R.id.overlay)
        // The counter reports true on the fifth tap in quick succession.
        val clickCounter = createClickCounter(5u)
        val setSettingsVisible = createSettingsHandler(settings)
        // As KioskActivity.onCreate joins them.
        overlay.setOnClickListener {
            // Each tap hides the settings first, so only the tap that completes the count leaves
            // them shown.
            setSettingsVisible(false)
            if (clickCounter()) setSettingsVisible(true)
        }
        // Four taps fall one short of the count.
        repeat(4) { overlay.performClick() }
        assertEquals(View.GONE, settings.visibility)
        overlay.performClick()
        assertEquals(View.VISIBLE, settings.visibility)

        // A web view already in content shows whether confirming applies the layer type to views
        // on screen.
        val web = GLWebView(activity)
        content.addView(web)
        shadowOf(Looper.getMainLooper()).idle()
        val value = root.findViewById<TextView>(R.id.webLayerSettingText)
        // Each click on the web layer row moves the shown value on by one.
        val seen = (1..3).map { root.findViewById<View>(R.id.webLayerSetting).performClick(); value.text.toString() }
        assertEquals(listOf("SOFTWARE", "HARDWARE", "NONE"), seen)
        // A fourth click wraps back to SOFTWARE, the value that confirm then stores and applies.
        root.findViewById<View>(R.id.webLayerSetting).performClick()
        root.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, settings.visibility)
        // Both the stored preference and the existing view's layer take the confirmed value.
        assertEquals(View.LAYER_TYPE_SOFTWARE, PlayerSettings.WebViewLayer.get(PlayerSettings.getPrefs(activity)))
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.layerType)
    }

    @Test
    fun slowTapsStartTheCountAgain() {
        val clickCounter = createClickCounter(2u)
        assertFalse(clickCounter())
        // A 600 ms gap is longer than the counter allows between taps, so the count starts over
        // and this tap counts as the first.
        Thread.sleep(600)
        assertFalse(clickCounter())
        // A quick second tap reaches the count of 2.
        assertTrue(clickCounter())
    }
}
