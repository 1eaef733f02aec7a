/*
 * Starts KioskAutostartService as a foreground service for any broadcast it receives, without
 * checking the intent's action.
 */
package io.valnevo.player.autostart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AutostartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.startForegroundService(Intent(context, KioskAutostartService::class.java))
        Log.i("Autostart", "started")
    }

}
