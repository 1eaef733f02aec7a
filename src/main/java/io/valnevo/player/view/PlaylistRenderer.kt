package io.valnevo.player.view

import android.app.Activity
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.SurfaceView

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

import timber.log.Timber

/**
 * Class wrapper about [GLSurfaceView] and a handler to render the layout at near 60 FPS.
 */
class PlaylistRenderer(activity: Activity) {
  private val glSurfaceView = GLSurfaceView(activity)
  private var rootLayout: LayoutImpl? = null
  private var isRegionChanged: Boolean = false

  val surfaceView: SurfaceView get() = glSurfaceView

  /**
   * Renders the layout at near 60 FPS
   */
  private val renderer = object : GLSurfaceView.Renderer {

    private var width = 0
    private var height = 0

    private val FPS = 60
    // Integer division gives 1000 / 60 = 16 ms per frame.
    private val MAX_FRAME_DURATION = 1000 / FPS
    private var previousFrameDuration = 0L

    /*
    At the beginning when the layout is created, is possible to have some
    resources that are created but the layout is not fully rendered yet.
    The skipFrame variable is used to skip those first frames
    before rendering the layout. This way the resources are already created and the layout
     is fully rendered.
     */
    var skipFrame = 50


    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
      Timber.d("PlaylistRenderer onSurfaceChanged width = $width height = $height")
      GLES20.glViewport(0, 0, width, height)
      this.width = width
      this.height = height
      isRegionChanged = true
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
      Timber.d("PlaylistRenderer onSurfaceCreated width = $width height = $height")
      GLES10.glClearColor(0f, 0f, 0f, 1f)
      // Makes the next onDrawFrame call surfaceCreated on every region.
      isRegionChanged = true
    }

    override fun onDrawFrame(gl: GL10) {
      renderFixedFPS(gl) {

        // After a surface or layout change, regions get surfaceCreated on the GL thread. Then 100
        // frames are skipped, roughly 1.6 s at 16 ms each, before drawing resumes.
        if (isRegionChanged) {
          Timber.d("PlaylistRenderer onDrawFrame regionRenderCreated $rootLayout")
          rootLayout?.regionRenderCreated()
          isRegionChanged = false
          Timber.d("PlaylistRenderer onDrawFrame regionRenderCreated end $rootLayout")
          skipFrame = 100
        }

        if (skipFrame > 0) {
          skipFrame--
          return@renderFixedFPS
        }

        rootLayout?.onDrawLayout()

      }
    }

    private fun renderFixedFPS(gl: GL10, renderFrame: (gl: GL10) -> Unit) {
      // Sleeps for what is left of the 16 ms budget. A previous measured duration of 5 ms gives an
      // 11 ms sleep; 16 ms or more gives no sleep.
      val frameDuration = MAX_FRAME_DURATION - previousFrameDuration

      if (frameDuration > 0) {
        Thread.sleep(frameDuration)
      }

      // The frame is measured after the sleep, so the duration is the drawing alone.
      val timeStart = System.currentTimeMillis()
      renderFrame(gl)
      previousFrameDuration = System.currentTimeMillis() - timeStart
    }

  }

  init {
    // An OpenGL ES 2.0 context, matching the GLES20 calls in the renderer.
    glSurfaceView.setEGLContextClientVersion(2)
    glSurfaceView.setRenderer(renderer)
  }

  /**
   * Swaps the rendered layout on the GL thread, releasing the previous one
   */
  suspend fun setRootLayoutImpl(rootLayout: LayoutImpl) {
    val ch = Channel<Unit>(1)
    val timeStart= System.currentTimeMillis()
    Timber.d("playlistRenderer.setRootLayoutImpl queued")
    // The swap runs on the GL thread, so release never overlaps onDrawLayout. The old layout is
    // released before the new one is set.
    glSurfaceView.queueEvent {
      Timber.d("PlaylistRenderer setRootLayoutImpl before")
      this.rootLayout?.release()
      this.rootLayout = rootLayout
      isRegionChanged = true
      Timber.d("PlaylistRenderer setRootLayoutImpl after")
      ch.trySend(Unit)
    }
    try {
      // Waits up to 200 ms. A timeout does not cancel the queued swap. The channel holds one
      // value, so the swap's trySend is kept even if it runs before receive.
      withTimeout(200) {
        ch.receive()
        ch.close()
        val timeEnd= System.currentTimeMillis()
        Timber.d("playlistRenderer.setRootLayoutImpl finished within ${timeEnd - timeStart}ms")
      }
    } catch (exception: TimeoutCancellationException) {
      Timber.d("playlistRenderer.setRootLayoutImpl timed out")
    }
  }

  fun pause() { glSurfaceView.onPause() }

  fun resume() { glSurfaceView.onResume() }

}
