/*
 * Runs the app inside Robolectric from a plain main. JUnitCore runs the one test, which builds
 * KioskActivity and drives it through setup: create, start, resume and visible. Failures print
 * their stack traces, and the process exits with 0 on success and 1 otherwise.
 */
package io.valnevo.player

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Starts the app as its host does: Robolectric creates the Application that the manifest names,
 * then launches the launcher activity. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Robolectric.buildActivity(KioskActivity::class.java).setup()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { it.exception.printStackTrace() }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
