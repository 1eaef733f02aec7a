/*
 * Checks the autostart service's watchdog, which pings over a local broadcast and starts
 * KioskActivity when no answer comes, and the boot receiver that starts the service. setUp counts
 * every ping received, runs the foreground and ping setup by reflection and moves the service's
 * lifecycle to started. tearDown destroys the service and unregisters every receiver added through
 * onPing. idleFor advances both clocks the watchdog uses, so tests can step through its ticks.
 */
package io.valnevo.player.autostart

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.valnevo.app
import io.valnevo.player.KioskActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WatchdogTest {
    private lateinit var service: KioskAutostartService
    private var pings = 0
    /**
     * Kept so tearDown can unregister them; LocalBroadcastManager is a process-wide singleton that
     * would otherwise carry receivers into later tests.
     */
    private val receivers = mutableListOf<BroadcastReceiver>()

    private fun onPing(receiver: BroadcastReceiver) {
        receivers += receiver
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("ping"))
    }

    @Before
    fun setUp() {
        onPing(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                pings++
            }
        })
        // The service as the component leaves it; what onCreate runs after the signature check.
        service = Robolectric.buildService(KioskAutostartService::class.java).get()
        // Both methods are private, hence the reflection.
        for (name in listOf("runAsForeground", "startPing")) {
            KioskAutostartService::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(service)
        }
        val lifecycle = service.lifecycle as LifecycleRegistry
        // ON_CREATE then ON_START, the order the registry expects.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    @After
    fun tearDown() {
        service.onDestroy()
        receivers.forEach { LocalBroadcastManager.getInstance(app).unregisterReceiver(it) }
    }

    private fun idleFor(millis: Long) {
        // The watchdog's quiet time runs on the wall clock, its timer on the looper's.
        Thread.sleep(millis)
        // Running the looper for the same span fires any timer due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    @Test
    fun anUnansweredPingStartsKioskActivityInTheForegroundService() {
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification carries the player's title.
        assertEquals("Phygital Player", notification.extras.getCharSequence("android.title").toString())
        idleFor(1000)
        assertEquals(1, pings)
        // One ping has gone out but the timeout has not passed, so nothing has been started yet.
        assertNull(shadowOf(app).nextStartedActivity)
        idleFor(1500)
        // By 2.5 s the ping has gone unanswered long enough to start KioskActivity.
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun kioskActivityAnswersWithSleepAndTheWatchdogStaysQuiet() {
        val activity = Robolectric.buildActivity(KioskActivity::class.java).get()
        // Set by hand because onCreate is not run.
        activity.localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        // The private receiver is fetched by reflection so it can answer pings.
        val receiver = KioskActivity::class.java.getDeclaredField("mMessageReceiver").apply { isAccessible = true }
        // As onResume registers it.
        onPing(receiver.get(activity) as BroadcastReceiver)
        idleFor(3000)
        // After 3 s there is still one ping, and the answer kept the activity from being started.
        assertEquals(1, pings)
        assertNull(shadowOf(app).nextStartedActivity)
        // SLEEP 5 silences the tick at 5 s; the one at 10 s pings again.
        idleFor(4000)
        assertEquals(1, pings)
        idleFor(4000)
        // At 11 s the 10 s tick has pinged again.
        assertEquals(2, pings)
        // Answered pings never start the activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootCompletedStartsTheWatchdogAsAForegroundService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast to the boot receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        // The receiver starts the watchdog service.
        assertEquals(KioskAutostartService::class.java.name, started.component!!.className)
    }
}
