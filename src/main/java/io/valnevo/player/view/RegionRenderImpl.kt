/*
 * Plays one layout region's content (an image file, a video or a web page) into a SurfaceTexture
 * and draws it each frame as a textured sprite. surfaceCreated must run before every other member,
 * since it sets the lateinit program, sprite and texture and the Surface and buffer bitmap that
 * the rest reads. The suspend play functions post their UI work to viewLayout's thread, change
 * mode, and hold the caller for a given time or until the video ends. draw then copies the buffer
 * bitmap or a web capture into the Surface according to mode, draws the sprite and latches the
 * newest frame. objectSync guards the Surface, buffer and mode that the posted blocks and draw
 * share.
 */
package io.valnevo.player.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.Matrix
import android.view.Surface
import android.view.ViewGroup

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.player.RegionRender
import io.valnevo.render.gles.Sprite2d
import io.valnevo.render.gles.Texture2dProgram

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

import timber.log.Timber

class RegionRenderImpl(val viewLayout: ViewGroup, val region: Region, val rootlayout: RootLayout, val orientation: String?) :
    RegionRender {

    fun getRegionName(): String? {
        return region.name
    }

    /**
     * Set only by surfaceCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var regionContentSprite: Sprite2d

    lateinit var regionContentProgram: Texture2dProgram
    lateinit var surfaceContentTexture: SurfaceTexture

    /**
     * Stays null until surfaceCreated, so surfaceMode, playVideo and release treat null as "not
     * created yet" and do nothing.
     */
    private var surfaceContent: Surface? = null

    var videoContent: ExoPlayer? = null
    var webContent: GLWebView? = null

    /**
     * Sized once in surfaceCreated; images are scaled into bufferBitmapRect, while web captures
     * are copied at the top-left corner.
     */
    var bufferBitmapRect: Rect? = null
    var bufferBitmap: Bitmap? = null
    var bufferCanvas: Canvas? = null

    /**
     * Identity matrix handed to every sprite draw, so the sprite gets no extra transform.
     */
    val matrixE = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }

    /**
     * Taken by draw and by the posted blocks, so mode and Surface changes never interleave with a
     * frame.
     */
    private val objectSync = Any()

    override fun surfaceCreated() {
        regionContentProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT)
        regionContentProgram.setTexSize(rootlayout.width, rootlayout.height)
        val textureId = regionContentProgram.createTextureObject()

        regionContentSprite = createRegionSprite(orientation, region, rootlayout, textureId)
        surfaceContentTexture = SurfaceTexture(textureId)
        surfaceContentTexture.setDefaultBufferSize(rootlayout.width, rootlayout.height)
        surfaceContent = Surface(surfaceContentTexture)
        // Portrait swaps the sides: a 1920x1080 root layout gives a buffer 1080 wide and 1920
        // tall.
        var w = 0
        var h = 0
        if (orientation.isPortrait()) {
            w = rootlayout.height
            h = rootlayout.width
        } else {
            w = rootlayout.width
            h = rootlayout.height
        }
        bufferBitmapRect = Rect(0, 0, w, h)
        bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bufferCanvas = Canvas(bufferBitmap!!)
    }

    override suspend fun playImage(image: File, dur: Long) {
        // Decoded off the main thread. Only the draw into the shared buffer is posted, under the
        // lock that draw() also takes. A file that does not decode gives null and draws nothing.
        val bitmap: Bitmap? = BitmapFactory.decodeFile(image.absolutePath)
        viewLayout.post {
            synchronized(objectSync) {
                surfaceMode(RegionRender.Mode.IMAGE)
                releaseVideoContent()
                bitmap?.let { bufferCanvas?.drawBitmap(it, null, bufferBitmapRect!!, null) }
            }
        }
        // The image stays on screen through draw for dur milliseconds; cancelling the coroutine
        // ends the wait early.
        delay(dur)
    }

    override suspend fun playVideo(videoUri: Uri) {
        // Rendezvous channel with no buffer, so a trySend with no waiting receiver is dropped,
        // which is why every sender also closes it.
        val channel = Channel<Unit>()
        try {
            viewLayout.post {
                synchronized(objectSync) {
                    surfaceMode(RegionRender.Mode.VIDEO)
                    val surface = surfaceContent
                    // Without a Surface no video can play, so the waiting caller is released at
                    // once.
                    if (surface == null) {
                        channel.trySend(Unit)
                        channel.close()
                        return@post
                    }
                    // One player is built lazily and reused until releaseVideoContent drops it; it
                    // is bound to whichever Surface exists when it is built.
                    var exoPlayer = videoContent
                    if (exoPlayer == null) {
                        exoPlayer = ExoPlayer.Builder(viewLayout.context).build()
                        exoPlayer.setVideoSurface(surface)
                        videoContent = exoPlayer
                    }
                    Timber.d("playVideo start playing url $videoUri")
                    exoPlayer.setMediaItem(MediaItem.fromUri(videoUri))
                    exoPlayer.prepare()
                    exoPlayer.play()
                    // The listener removes itself on end or error, so repeated calls on a reused
                    // player do not pile up listeners.
                    exoPlayer.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (playbackState == Player.STATE_ENDED) {
                                exoPlayer.removeListener(this)
                                channel.trySend(Unit)
                                channel.close()
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Timber.e(error, "playVideo")
                            super.onPlayerError(error)
                            exoPlayer.removeListener(this)
                            channel.trySend(Unit)
                            channel.close()
                        }
                    })
                }
            }
            // Returns once a value is received or the channel is closed; each sender closes it
            // after sending, so this wakes up even if no receiver was suspended when trySend ran.
            channel.receiveCatching()
        } finally {
            // Runs on normal return and on cancellation alike, so a cancelled video is stopped on
            // the main thread.
            viewLayout.post {
                videoContent?.stop()
            }
        }
    }

    override suspend fun playWeb(url: String, dur: Long) {
        viewLayout.post {
            var wv = webContent
            if (wv == null) {
                wv = GLWebView(viewLayout.context, null)
                // Added at index 0, behind the layout's other children.
                viewLayout.addView(wv, 0)
                webContent = wv
            }
            if (orientation.isPortrait()) {
                wv!!.updateLayout(rootlayout.height, rootlayout.width)
            } else {
                wv!!.updateLayout(rootlayout.width, rootlayout.height)
            }
            wv.loadUrl(url)
        }
        // Gives the posted block a chance to run before polling starts.
        delay(100)
        // Wait until the web view exists and has finished loading
        while (true) {
            // Local copy, so the null check and the status read see the same instance.
            val webContent = webContent
            if(webContent==null || webContent.loadStatus?.get()==GLWebView.LoadStatus.LOADING){
                delay(100)
            }else{
                break
            }
        }
        val status = webContent?.loadStatus?.get()
        // On failure it returns at once, without switching mode or waiting dur, so the previous
        // content stays up.
        if (status != GLWebView.LoadStatus.SUCCESS) {
            return
        }

        viewLayout.post {
            synchronized(objectSync) {
                surfaceMode(RegionRender.Mode.WEB)
                releaseVideoContent()
            }
        }
        delay(dur)
    }

    var mode: RegionRender.Mode = RegionRender.Mode.INIT

    /**
     * A mode change releases the Surface and builds a new one over the same SurfaceTexture; IMAGE
     * to VIDEO gives a new Surface, while IMAGE to IMAGE keeps the old one.
     */
    private fun surfaceMode(newMode: RegionRender.Mode) {
        synchronized(objectSync) {
            surfaceContent ?: return
            if (mode != newMode) {
                surfaceContent!!.release()
                surfaceContent = Surface(surfaceContentTexture)
                mode = newMode
            }
        }
    }

    override fun release() {
        // The player and the web view belong to the main thread, so they are let go there.
        viewLayout.post {
            synchronized(objectSync) { releaseVideoContent() }
            webContent?.let { viewLayout.removeView(it) }
        }
        synchronized(objectSync) {
            // A null Surface means surfaceCreated never ran, and touching the lateinit fields
            // would throw.
            surfaceContent ?: return
            regionContentProgram.release()
            surfaceContentTexture.release()
            surfaceContent?.release()
        }
    }

    /**
     * Called once per frame; VIDEO and INIT only draw the sprite and latch, as the player writes
     * into the Surface itself.
     */
    override fun draw() {
        synchronized(objectSync) {
            when (mode) {
                RegionRender.Mode.WEB -> {
                    try {
                        val bm =webContent?.captureWebView()
                        if (surfaceContent != null && surfaceContent!!.isValid && bm != null) {
                            bufferCanvas?.drawBitmap(bm,0f,0f,null)
                            // Each capture is recycled once copied, so a new bitmap is made and
                            // freed every frame in WEB mode.
                            bm.recycle()
                            drawBitmap(surfaceContent!!, bufferBitmap!!)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.e(e, "tryCatch")
                    }
                }

                RegionRender.Mode.IMAGE -> {
                    try {
                        if (surfaceContent != null && surfaceContent!!.isValid) {
                            drawBitmap(surfaceContent!!, bufferBitmap!!)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.e(e, "tryCatch")
                    }
                }

                else -> {}
            }
            // The sprite is drawn before updateTexImage, so each frame shows the image latched on
            // the previous call and new content appears one draw later.
            regionContentSprite.draw(regionContentProgram, matrixE)
            surfaceContentTexture.updateTexImage()
        }
    }

    /**
     * Nulling the field makes the next playVideo build a fresh player.
     */
    private fun releaseVideoContent() {
        videoContent ?: return
        if (videoContent!!.isPlaying) {
            videoContent!!.stop()
        }
        videoContent!!.release()
        videoContent = null
    }
}
