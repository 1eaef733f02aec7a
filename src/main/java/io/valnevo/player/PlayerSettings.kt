/*
 * Gives one place to open the player's preferences, and WebViewLayer reads or stages the web view
 * layer type under one int key.
 */
package io.valnevo.player

import android.content.Context
import android.content.SharedPreferences
import android.view.View

/**
 * The player's own settings, kept in the one private "SETTING" preferences file.
 */
object PlayerSettings {
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("SETTING", Context.MODE_PRIVATE)

    /**
     * The layer type of the web views: View.LAYER_TYPE_NONE (0), SOFTWARE (1) or HARDWARE (2).
     */
    object WebViewLayer {
        const val KEY = "gl_layer_type"

        fun get(prefs: SharedPreferences): Int = prefs.getInt(KEY, View.LAYER_TYPE_NONE)

        // Only puts the value on the editor; it reaches storage when the caller applies or commits
        // that editor.
        fun set(editor: SharedPreferences.Editor, value: Int) {
            editor.putInt(KEY, value)
        }
    }
}
