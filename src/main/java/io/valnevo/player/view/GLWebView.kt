/*
 * Hosts web content in a WebView whose frames are painted into an offscreen bitmap rather than the
 * supplied canvas, so they can be copied out as images. updateLayout sizes the view and allocates
 * that bitmap. draw repaints into it and marks the frame as not yet taken, and captureWebView
 * hands out a copy at most once per drawn frame. All three hold objectSync, so a copy is never
 * taken mid-paint. Page progress is tracked in loadStatus through the WebViewClient, and the
 * hardware or software layer type follows a shared preference.
 */
package io.valnevo.player.view

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.view.ViewCompat

import io.valnevo.player.PlayerSettings

import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

/**
 * Wraps WebView content and allow to capture its view as Bitmap.
 */
class GLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  WebView(context, attrs), SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Supplies the layer type setting and is where this view registers for preference changes.
   */
  private val prefs = PlayerSettings.getPrefs(context)
  private var bitmap: Bitmap? = null
  private var url: String? = null
  /**
   * Lock shared by updateLayout, draw and captureWebView around the bitmap and the captured flag.
   */
  private val objectSync = Object()

  /**
   * Reset to LOADING only by loadUrl with a new url, then set to SUCCESS by onPageFinished or
   * ERROR by onReceivedError.
   */
  val loadStatus = AtomicReference(LoadStatus.LOADING)

  // Set once the last drawn frame has been copied by captureWebView
  val isCaptured = AtomicReference(false)

  init {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = true
    overScrollMode = OVER_SCROLL_NEVER
    // Applied here at construction and applied again in onSharedPreferenceChanged when the setting
    // changes.
    setLayerType(PlayerSettings.WebViewLayer.get(prefs), null)

    // Watch for its layer type update
    if (ViewCompat.isAttachedToWindow(this))
      prefs.registerOnSharedPreferenceChangeListener(this)
    else {
      // If not yet attached, register on each attach and unregister on each detach.
      addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          prefs.registerOnSharedPreferenceChangeListener(this@GLWebView)
        }

        override fun onViewDetachedFromWindow(v: View) {
          prefs.unregisterOnSharedPreferenceChangeListener(this@GLWebView)
        }
      })
    }

    // Unwatch when the view is detached
    if (!ViewCompat.isAttachedToWindow(this))
      prefs.unregisterOnSharedPreferenceChangeListener(this)
    else {
      addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View) {
          v.removeOnAttachStateChangeListener(this)
          prefs.unregisterOnSharedPreferenceChangeListener(this@GLWebView)
        }

        override fun onViewAttachedToWindow(v: View) {
        }
      })
    }

    webChromeClient = WebChromeClient()
    webViewClient = createWebViewClient()
  }

  fun updateLayout(width: Int, height: Int) {
    // Calling again with the same size keeps the existing bitmap and its content, so repeated
    // 1920x1080 calls allocate only once.
    if (layoutParams.width == width && layoutParams.height == height) return
    layoutParams = FrameLayout.LayoutParams(width, height)
    // A resize replaces the bitmap with a blank one, which stays blank until the next draw.
    synchronized(objectSync) { bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
  }

  override fun loadUrl(url: String) {
    // Loading the same url again is ignored: the page is not reloaded and loadStatus keeps its
    // current value.
    if (this.url != url) {
      loadStatus.set(LoadStatus.LOADING)
      this.url = url
      super.loadUrl(url)
    }
  }

  /**
   * Needs updateLayout to have run first, because bitmap must be non-null for the offscreen
   * Canvas.
   */
  override fun draw(canvas: Canvas) {
    synchronized(objectSync) {
      // Each new frame becomes available to captureWebView again.
      isCaptured.set(false)
      super.draw(Canvas(bitmap!!))
    }
  }

  /**
   * Captures the [WebView] as a [Bitmap] if [WebView] has been drew recently.
   * @return [Bitmap] if [WebView] is ready and hasn't been captured
   * after last rendered frame, null otherwise
   */
  @Suppress("unused")
  fun captureWebView(): Bitmap? {
    synchronized(objectSync) {
      // Returns a copy, so later draws cannot change the caller's bitmap; a second call before the
      // next draw returns null.
      return if (bitmap != null && !isCaptured.get()) {
        isCaptured.set(true)
        bitmap!!.copy(bitmap!!.config, bitmap!!.isMutable)
      } else null
    }
  }

  private fun createWebViewClient(): WebViewClient {
    return object : WebViewClient() {

      override fun onPageFinished(view: WebView, url: String) {
        loadStatus.set(LoadStatus.SUCCESS)
      }

      @Deprecated("Deprecated in Java")
      override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
      ) {
        Timber.d(
          "GLWebView onReceivedError(errorCode=%d, description=%s, url=%s)",
          errorCode, description, failingUrl
        )
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Set after the default error handling has run.
        loadStatus.set(LoadStatus.ERROR)
      }
    }
  }

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    // Changes to any other key are ignored.
    if (PlayerSettings.WebViewLayer.KEY == key) {
      setLayerType(PlayerSettings.WebViewLayer.get(prefs), null)
    }
  }

  enum class LoadStatus {
    LOADING, SUCCESS, ERROR
  }
}
