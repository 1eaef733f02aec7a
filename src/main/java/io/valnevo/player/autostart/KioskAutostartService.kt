/*
 * Runs a foreground service that watches the kiosk activity through local broadcasts and
 * relaunches it when it stops answering. On creation it injects dependencies, checks the
 * signature, shows a silent ongoing notification and starts the ping loop. On each timer tick
 * outside a quiet period, it schedules startActivityRunner and broadcasts "ping". A
 * "ping_response" cancels that pending relaunch and moves endTimer forward, so ticks are skipped
 * for the reply's SLEEP seconds. The loop, handler and receiver all run on the main thread, so
 * endTimer needs no locking.
 */
package io.valnevo.player.autostart

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.valnevo.network.R
import io.valnevo.player.KioskActivity
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.utils.coroutines.flow.timerFlow
import io.valnevo.utils.signature.Signature
import javax.inject.Inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class KioskAutostartService : LifecycleService()  {
    companion object {
        /**
         * Milliseconds the activity has to answer a ping before startActivityRunner relaunches it.
         */
        const val PING_TIME: Long = 2000
        const val ONGOING_NOTIFICATION_ID = 6660
        const val CHANNEL_ID = "net_service_channel_id"
        const val CHANNEL_NAME = "net_service_channel_name"

    }

    /**
     * Assigned in startPing, so onDestroy relies on onCreate having called startPing first.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * The same main-looper handler both posts and cancels the relaunch, so the receiver can remove
     * exactly what the loop scheduled.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Inject lateinit var signature: Signature

     /**
      * inject must run before validSignature() because signature is a lateinit field that inject
      * fills. runAsForeground comes early because a service started with startForegroundService
      * must call startForeground soon after.
      */
     override fun onCreate() {

        super.onCreate()
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        signature.validSignature()
        runAsForeground()
            startPing()

    }


    /**
     * Cancels any pending relaunch and the ping_response receiver before super.onDestroy ends the
     * lifecycle and, with it, the ping loop.
     */
    override fun onDestroy() {

        handler.removeCallbacks(startActivityRunner)
        localBroadcastManager.unregisterReceiver(mMessageReceiver)

        super.onDestroy()
    }

    /**
     * NEW_TASK is required to start an activity from a service, and CLEAR_TASK with CLEAR_TOP
     * replaces any existing instance with a fresh task.
     */
    val startActivityRunner: Runnable = Runnable {
        Timber.d("MessagePing startActivityRunner ")
        Intent(this, KioskActivity::class.java).also {

            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(it)

        }

    }
    private fun runAsForeground() {
        val pendingIntent: PendingIntent =
            Intent(this, KioskActivity::class.java)
            .let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        val channelId =
            createNotificationChannel(
                "Phygital_Service",
                "Phygital Background Service"
            )

        val notification = NotificationCompat.Builder(this, channelId )
            .setShowWhen(false)
            .setSilent(true)
            .setContentTitle(getText(R.string.network_name))
            .setSmallIcon(R.drawable.ic_launcher_foreground )
            .setContentIntent(pendingIntent)
            .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification )
    }

    /**
     * IMPORTANCE_NONE keeps the mandatory foreground notification from alerting. The given
     * channelId is returned unchanged for the builder.
     */
    private fun createNotificationChannel(channelId: String, channelName : String): String{
        val chan = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Wall-clock deadline in milliseconds until which pings are suppressed. Because it starts at
     * 0, the first tick may ping.
     */
    private var endTimer: Long = 0
    private fun startPing() {

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            mMessageReceiver,
            IntentFilter("ping_response")
        )
          // Collection runs only while the service lifecycle is at least STARTED, and stops when
          // lifecycleScope is cancelled on destroy.
          lifecycleScope.launchWhenStarted {

              // Every 5 seconds, ping the activity; if no response arrives in time, restart it
              (timerFlow(5.toDuration(DurationUnit.SECONDS), dispatcher = Dispatchers.Main))
                  .onEach {   Timber.d("MessagePing ping send") }

                  .collect {
                      Timber.d("MessagePing ping send $canSendPing ${endTimer - System.currentTimeMillis() }")
                      if (canSendPing ) {

                          // The relaunch is posted before the ping so it is already pending when a
                          // reply arrives. A reply within 2000 ms removes it; otherwise the
                          // activity restarts.
                          handler.postDelayed(startActivityRunner, PING_TIME )

                          val i = Intent("ping")
                          localBroadcastManager.sendBroadcast(i)

                       }
                  }

        }



    }
    private fun setEndTimer(skipdelay: Long){
        // Turns seconds into a deadline. For example, skipdelay 30 at now = 1,000,000 ms gives
        // endTimer 1,030,000 ms.
        endTimer = System.currentTimeMillis() + ((skipdelay * 1000))
    }

    private val canSendPing : Boolean get() = endTimer < System.currentTimeMillis()
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("MessagePing ping-response recv")
            // A reply without SLEEP pauses pinging for 30 seconds. removeCallbacks then drops
            // every pending copy of startActivityRunner on this handler.
            setEndTimer((intent.getIntExtra("SLEEP", 30)).toLong())

            handler.removeCallbacks(startActivityRunner)
        }
    }

}
