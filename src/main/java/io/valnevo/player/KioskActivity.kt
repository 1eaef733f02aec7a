/*
 * Full-screen kiosk activity that plays SMIL playlists and takes surface screenshots. onCreate
 * injects dependencies, builds the view tree with the renderer's surface beneath the inflated
 * layout, and starts two services. Once the activity is started it also launches two IO
 * coroutines: one plays content into the content container, the other runs the screenshot timer.
 * onResume and onPause bracket a wake lock, the renderer's running state and a ping receiver, and
 * onResume publishes the cached SMIL to smilProvider. processPlaylist walks the element tree by
 * type and threads one MutableStateFlow through par and seq handling, where begin and end
 * conditions read it.
 */
package io.valnevo.player

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.valnevo.model.IElement
import io.valnevo.model.Image
import io.valnevo.model.Par
import io.valnevo.model.Prefetch
import io.valnevo.model.Seq
import io.valnevo.model.Video
import io.valnevo.model.Web
import io.valnevo.network.FileCache
import io.valnevo.network.NetworkManager
import io.valnevo.network.SyncNetworkManager
import io.valnevo.player.autostart.KioskAutostartService
import io.valnevo.player.view.LayoutImpl
import io.valnevo.player.view.PlaylistRenderer
import io.valnevo.smilplayer.R
import io.valnevo.utils.signature.Signature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import timber.log.Timber

class KioskActivity : AppCompatActivity() {
    /**
     * Sent as the "SLEEP" extra from onPause; while resumed, pings are answered with 5 instead.
     */
    var SLEEP_TIME = 15

    @Inject
    lateinit var smilProvider: SmilProvider

    @Inject
    lateinit var nm: NetworkManager

    @Inject
    lateinit var syncNetworkManager: SyncNetworkManager

    @Inject
    lateinit var signature: Signature

    @Inject
    lateinit var sharedPreference: SharedPreferences

    /**
     * Created in onCreate before its surfaceView is added to the layout, and used again in
     * onResume and onPause.
     */
    lateinit var playlistRenderer: PlaylistRenderer

    /**
     * Allocated on the first captureSurfaceView call with that view's size and reused by every
     * later capture, so later copies keep the first dimensions.
     */
    internal var captureSurfaceBitmap: Bitmap? = null

    /**
     * Holds the lock taken in the latest onResume so that onPause can release it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * A single Intent is shared by the receiver and onPause, and putExtra changes it in place, so
     * each send overwrites the previous "SLEEP" value.
     */
    val intentResponse = Intent("ping_response")

    /**
     * Assigned in onCreate; onResume, onPause and the receiver all read it, so they rely on
     * onCreate having run first.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Registered only between onResume and onPause, so pings are answered with SLEEP 5 only while
     * the activity is resumed.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Timber.d("MessagePing ping recv");
            Timber.d("MessagePing ping_response send");
            localBroadcastManager.sendBroadcast(
                intentResponse.putExtra("SLEEP", 5)
            )
        }
    }

    companion object {
        /**
         * Results carrying any other request code are ignored by onRequestPermissionsResult.
         */
        const val CODE_PERM = 666
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        signature.validSignature()

        super.onCreate(savedInstanceState)
        playlistRenderer = PlaylistRenderer(this)
        val view =
            layoutInflater.inflate(R.layout.activity_kiosk, null)
        val rootLayout = view as ViewGroup
        // Index 0 puts the renderer's surface behind every inflated child, so the overlay and
        // settings views draw above the video.
        rootLayout.addView(playlistRenderer.surfaceView, 0)
        val surfaceContainer: ViewGroup = rootLayout.findViewById(R.id.content)

        val overlay = rootLayout.findViewById<View>(R.id.overlay)
        val settings = rootLayout.findViewById<View>(R.id.settings)

        val clickCounter = createClickCounter(5u)
        val setSettingsVisible = createSettingsHandler(settings)

        // Each tap first hides settings; they become visible only on a tap for which clickCounter
        // returns true.
        overlay.setOnClickListener {
            setSettingsVisible(false)
            if (clickCounter()) {
                setSettingsVisible(true)
            }
        }
        setContentView(rootLayout)
        // Both services get a start request on every onCreate; a service that is already running
        // receives another start command rather than a second instance.
        this.startForegroundService(Intent(this, KioskAutostartService::class.java))
        this.startService(Intent(this, KioskService::class.java))

        // Starts as "Test" and is handed to loadContent, which passes it down to the par and seq
        // handling.
        val mutableState = MutableStateFlow("Test")
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        var job: Job? = null
        // launchWhenStarted suspends the block while the activity is below STARTED; the work
        // itself runs on the IO dispatcher.
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                job = this@KioskActivity.loadContent(surfaceContainer, mutableState)
            }
        }

        var jobScreenshot: Job? = null
        // Runs separately from playback, so screenshots continue while content plays;
        // jobScreenshot is still null on this first call.
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                jobScreenshot =
                    this@KioskActivity.screenshotLoop(jobScreenshot)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume. With sticky immersive mode, a swipe shows the bars only for a
        // short time.
        this.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        val powerManager: PowerManager = getSystemService(POWER_SERVICE) as PowerManager

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. A new lock is
        // created on each resume and replaces the field.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG"
        )

        // Acquired without a timeout, and released in onPause.
        wakeLock.acquire()
        this.wakeLock = wakeLock


        playlistRenderer.resume()
        // Paired with the unregister call in onPause, so the receiver is registered once per
        // resume.
        localBroadcastManager.registerReceiver(
            mMessageReceiver,
            IntentFilter("ping")
        );
        // Before a SMIL is cached the cache gives null, which the player skips.
        lifecycleScope.launchWhenResumed {
            val smil = FileCache.loadSmil(this@KioskActivity.application)
            Timber.d("testtest 1")
            smilProvider.smil = smil
            Timber.d("testtest 2")
        }
    }

    override fun onPause() {
        // The sleep response goes out before the receiver is unregistered, so the last
        // "ping_response" sent carries SLEEP_TIME (15 unless changed).
        super.onPause()

        playlistRenderer.pause()
        wakeLock?.release()
        localBroadcastManager.sendBroadcast(
            intentResponse.putExtra("SLEEP", SLEEP_TIME)
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CODE_PERM) {
            // Only the first result is checked. An empty array, as from a cancelled request, gives
            // null and takes the else branch, so the activity finishes.
            when (grantResults.firstOrNull()) {
                PackageManager.PERMISSION_GRANTED -> {

                }
                else -> {
                    Toast.makeText(
                        this, "Error Permissions",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }

            }
        }

    }



    /**
     * Plays each SMIL that smilProvider publishes into surfaceContainer, in the calling
     * coroutine's scope; hands back the playback job that the player holds.
     */
    internal suspend fun loadContent(surfaceContainer: ViewGroup, mutableState: MutableStateFlow<String>): Job? {
        // Ref holders let GlobalSmilPlayerBlock store the job and swap the container; job.element
        // is read back after invoke returns.
        val job = Ref.ObjectRef<Job?>()
        val contentLayout = Ref.ObjectRef<ViewGroup>().apply { element = surfaceContainer }
        with(GlobalSmilPlayerBlock(this, job, contentLayout, mutableState)) {
            // The scope reuses the caller's Job, so anything launched inside becomes a child of
            // the caller's withContext coroutine. That coroutine then completes only after those
            // children finish, and they are cancelled together with it.
            CoroutineScope(currentCoroutineContext()).invoke()
        }
        return job.element
    }

    /**
     * Runs the screenshot timer of each published SMIL in the calling coroutine's scope; hands
     * back the screenshot job.
     */
    private suspend fun screenshotLoop(jobScreenshot: Job?): Job? {
        // Seeded with the previous screenshot job; whatever SmilPlayerLauncher leaves in the
        // holder is returned.
        val holder = Ref.ObjectRef<Job?>().apply { element = jobScreenshot }
        SmilPlayerLauncher(this, holder).invoke(CoroutineScope(currentCoroutineContext()))
        return holder.element
    }

    private fun updateSurfaceSize(surface: GLSurfaceView, layout: LayoutImpl) {
        // Layout params must be changed on the main thread, so the surface takes the SMIL root
        // layout's width and height there.
        runOnUiThread {
            val lp = surface.layoutParams
            lp.width = layout.head.layout.rootLayout.width
            lp.height = layout.head.layout.rootLayout.height
            surface.layoutParams = lp
        }
    }

    internal suspend fun processPlaylist(
        scope: CoroutineScope,
        element: IElement,
        layout: LayoutImpl,
        mutableState: MutableStateFlow<String>
    ) {
        Timber.d("testtest Successful processPlaylist isActive = ${scope.isActive} $element")
        // Par and the media types suspend until their playback ends. Seq returns at once, Prefetch
        // suspends for the download, and unknown element types are only logged.
        when (element) {
            is Par -> this.parContent(scope, element, layout, mutableState)
            is Seq -> this.seqContent(scope, element, layout, mutableState)
            is Image -> this.playImage(scope, element, layout)
            is Video -> this.playVideo(scope, element, layout)
            is Web -> this.playWeb(scope, element, layout)
            is Prefetch -> this.loadPrefetchElement(element)
            else -> {
                Timber.d("testtest Successful play $element")
            }
        }
    }

    private suspend fun parContent(
        scope: CoroutineScope,
        element: Par,
        layout: LayoutImpl,
        mutableState: MutableStateFlow<String>
    ): Unit {
        element.begin?.let {
            // This log call is what waits: first() suspends until the state holds a value accepted
            // by ParContentMatcher for begin, so deleting the line drops the wait before playback.
            Timber.d("Successful mutableState ${element.id} ${mutableState.first(ParContentMatcher(it))}")
            // -1 repeats indefinitely
            var repeatTemp = when (element.repeatCount) {
                null -> 1
                "indefinite" -> {
                    -1
                }
                else -> element.repeatCount!!.toInt()
            }
            // A pass ends the loop early if the scope is cancelled or the par has null or empty
            // elements, in which case no pass runs at all.
            while (repeatTemp != 0 && scope.isActive && !element.elements.isNullOrEmpty()) {
                Timber.d("Successful Start Par ${element}")
                element.elements?.let { elements ->
                    elements.map {
                        // Each child runs in its own async, so a pass lasts as long as its slowest
                        // child; a child's failure is rethrown from awaitAll.
                        scope.async {
                            // Passes the async's own scope, so elements nested under this child
                            // are launched under that async.
                            this@KioskActivity.playParChildOnBegin(
                                this,
                                it,
                                layout,
                                mutableState
                            )
                        }
                    }.toList().awaitAll()
                }
                Timber.d("Successful End Par ${element}")
                if (repeatTemp != -1) {
                    repeatTemp--
                }
            }
            // Returning here keeps the null-begin path below from also running.
            return
        }
        //Null begin
        var repeatTemp = when (element.repeatCount) {
            null -> 1
            "indefinite" -> {
                -1
            }
            else -> element.repeatCount!!.toInt()
        }
        while (repeatTemp != 0 && scope.isActive && !element.elements.isNullOrEmpty()) {
            Timber.d("Successful Start Par ${element.id}")
            element.elements?.let { elements ->
                elements.map {
                    scope.async {
                        this@KioskActivity.playParChild(
                            this,
                            it,
                            layout,
                            mutableState
                        )
                    }
                }.toList().awaitAll()
            }
            Timber.d("Successful End Par ${element.id}")
            if (repeatTemp != -1) {
                repeatTemp--
            }
        }
    }

    private suspend fun seqContent(
        scope: CoroutineScope,
        element: Seq,
        layout: LayoutImpl,
        mutableState: MutableStateFlow<String>
    ) {
        // Returns without waiting. The sequence runs in its own job in the caller's scope, and
        // cancelSeqAtEnd gets that job along with the end value.
        val seq = scope.launch { seqContentJob(this, element, this@KioskActivity, layout, mutableState) }
        // The end watcher is launched only when end is set; without it, the sequence runs until it
        // finishes or the scope is cancelled.
        element.end?.let { end ->
            scope.launch {
                cancelSeqAtEnd(element, mutableState, seq, end)
            }
        }
    }

    private suspend fun playImage(
        scope: CoroutineScope,
        element: Image,
        layout: LayoutImpl
    ) {
        Timber.d("playImage src=(%s)", element.src)
        // When needPlay returns false, the element is skipped and the caller moves on immediately.
        if (!syncNetworkManager.needPlay(element)) {
            return
        }
        // The job is registered with syncNetworkManager before join. Joining holds the caller
        // until the image job completes or is cancelled, so this playlist step lasts as long as
        // the image.
        val job = scope.launch { playImageJob(element, layout) }
        syncNetworkManager.addHandleJobSync(element, job)
        job.join()
    }


    private suspend fun playVideo(
        scope: CoroutineScope,
        element: Video,
        layout: LayoutImpl
    ) {
        Timber.d("playVideo src=(%s)", element.src)
        if (!syncNetworkManager.needPlay(element)) {
            return
        }
        // Same pattern as playImage: gate with needPlay, register the job, then wait for the video
        // to finish.
        val job = scope.launch { playVideoJob(element, layout) }
        syncNetworkManager.addHandleJobSync(element, job)
        job.join()
    }

    private suspend fun playWeb(
        scope: CoroutineScope,
        element: Web,
        layout: LayoutImpl
    ) {
        Timber.d("playWeb src=(%s)", element.src)
        if (!syncNetworkManager.needPlay(element)) {
            return
        }

        // Same pattern as playImage, applied to web content.
        val job = scope.launch { playWebJob(element, layout) }
        syncNetworkManager.addHandleJobSync(element, job)
        job.join()
    }

    private suspend fun loadPrefetchElement(element: Prefetch) {
        Timber.d("Successful Start Prefetch ${element.src}")
        // A null src throws at the !! assertion; otherwise the call suspends until getContent
        // returns, so the prefetch blocks its parent until the content is fetched.
        nm.getContent(element.src!!)
        Timber.d("Successful End Prefetch ${element.src}")
    }


    @Suppress("DEPRECATION")
    private fun hide() {
        // On Android P and later, content also extends into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Android R and later hides the bars through WindowInsetsController; KitKat up to Q uses
        // the deprecated visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun saveJPGArrayReady(jpgByteArray: ByteArray) {
        //функция сохраняет буффер jpg в файл во внутренней папке

        //создаем входящий поток из jpg образа в буфере
        //превращаем буфер в поток
        val inputStream: InputStream = ByteArrayInputStream(jpgByteArray)
        val calendar: Calendar = Calendar.getInstance()
        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond write to the same file, and the second one overwrites the first.
        var filename =
            "hari" + calendar.timeInMillis.toString() + ".jpeg"
        val mediaStorageDir = File(filesDir, "printerscreenshots")
        // Create the storage directory if it does not exist
        mediaStorageDir.mkdirs()
        val tmpFile = File(mediaStorageDir, filename)
        try {
            FileOutputStream(tmpFile).use { ostream ->
                var b: Int
                val buffer = ByteArray(1024)
                // read returns -1 at the end of the stream, which ends the loop; the buffer moves
                // up to 1024 bytes per pass.
                while (inputStream.read(buffer).also { b = it } > 0) {
                    ostream.write(buffer, 0, b)
                }
            }
            inputStream.close()

            Timber.d(
                "tmpFile = ${tmpFile.absolutePath} size ${jpgByteArray.size}"
            )
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. In
            // this branch, no file is deleted.
            e.printStackTrace()
        } catch (e: IOException) {
            // A failed write leaves no partial file.
            tmpFile.delete()
            e.printStackTrace()
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun captureSurfaceView(videoView: SurfaceView) =
        suspendCoroutine<Bitmap?> { continuation ->
            if (captureSurfaceBitmap == null) {
                // create bitmap in memory with videoView dimensions
                captureSurfaceBitmap =
                    Bitmap.createBitmap(videoView.width, videoView.height, Bitmap.Config.ARGB_8888)
            }
            // create a thread for capturing surfaceView in bitmap
            // A new HandlerThread for each capture delivers the PixelCopy result. The thread is
            // handed to the listener along with the continuation.
            val thread = HandlerThread("PixelCopier");
            // The thread must be started before Handler(thread.looper) can use its looper.
            thread.start();
            try {
                // request GPU to render the content of video surfaceView to targeted bitmap
                // using thread to perform the task of reading GPU memory and writing
                PixelCopy.request(
                    videoView,
                    captureSurfaceBitmap!!, CaptureSurfaceCopyListener(continuation, this, thread),
                    Handler(thread.looper)
                )
            } catch (ex: IllegalArgumentException) {
                Timber.d(ex, "captureSurfaceView Error")
                // When the request is rejected, the thread is quit and the coroutine is resumed
                // with null, so the caller gets null instead of staying suspended.
                thread.quitSafely()
                continuation.resume(null)
                ex.printStackTrace()
            }
        }
}
