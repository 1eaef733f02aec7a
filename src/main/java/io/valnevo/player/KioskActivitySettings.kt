/*
 * Builds pieces of a kiosk settings panel: a click-counter closure that returns true once enough
 * quick taps arrive, and a handler that wires the web-layer selector and confirm button, then
 * returns a show/hide function. The chosen layer stays in a local variable and reaches preferences
 * only on confirm.
 */
package io.valnevo.player

import android.view.View
import android.widget.TextView
import io.valnevo.smilplayer.R

typealias State = () -> Boolean

internal fun createClickCounter(clicks: UInt, nextClickInterval: Long = 500): State {
    var clickCount = 0
    var lastClickTimestamp: Long = 0
    return {
        // state update
        val n = System.currentTimeMillis()
        // A gap longer than nextClickInterval restarts the count, so with clicks = 5, five taps
        // each within 500 ms of the last return true, and the count resets to zero.
        if (n - lastClickTimestamp > nextClickInterval) clickCount = 0
        lastClickTimestamp = n
        clickCount++

        // value production
        if(clickCount.toUInt()<clicks) false else {clickCount=0 ; true}
    }
}

internal fun createSettingsHandler(settingsRoot: View): (Boolean) -> Unit {
    val prefs = PlayerSettings.getPrefs(settingsRoot.context)
    val editor = prefs.edit()
    var webviewLayer = PlayerSettings.WebViewLayer.get(prefs)
    val webLayerSetting = settingsRoot.findViewById<View>(R.id.webLayerSetting)
    val valueTextView = settingsRoot.findViewById<TextView>(R.id.webLayerSettingText)
    valueTextView.renderValue(webviewLayer)
    webLayerSetting.setOnClickListener {
        // Cycles 0, 1, 2, 0; nothing is saved until confirm is pressed.
        webviewLayer = (webviewLayer+1).mod(3)
        valueTextView.renderValue(webviewLayer)
    }
    settingsRoot.findViewById<View>(R.id.confirm).setOnClickListener {
        PlayerSettings.WebViewLayer.set(editor, webviewLayer)
        editor.apply()
        settingsRoot.visibility = View.GONE
    }
    return {
        if (it) {
            settingsRoot.visibility = View.VISIBLE
        } else
            settingsRoot.visibility = View.GONE
    }
}

private fun TextView.renderValue(value: Int) {
    text = when (value) {
        0-> "NONE"
        1-> "SOFTWARE"
        2-> "HARDWARE"
        else-> "Не определено"
    }
}
