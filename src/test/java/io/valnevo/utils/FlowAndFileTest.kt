/*
 * Checks the flow helpers and the archive helpers with real delays and a temporary folder. The
 * timer, takeUntil and sampleLatest tests measure wall-clock time under runBlocking, so they
 * assert loose bounds or ranges rather than exact timings. The archive test packs a log file,
 * reads it back through java.util.zip, and then unpacks a hand-built widget archive whose entries
 * include one that climbs out with "../".
 */
package io.valnevo.utils

import io.valnevo.network.unzip
import io.valnevo.network.zip
import io.valnevo.utils.coroutines.flow.conditionTimerFlow
import io.valnevo.utils.coroutines.flow.extensions.sampleLatest
import io.valnevo.utils.coroutines.flow.extensions.takeUntil
import io.valnevo.utils.coroutines.flow.timerFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.time.Duration.Companion.milliseconds

class FlowAndFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun timersEmitByPeriodAndConditionTimerStopsWhenItsConditionFails() = runBlocking {
        val start = System.currentTimeMillis()
        assertEquals(3, timerFlow(50.milliseconds).take(3).toList().size)
        // The bound is 100 ms and not 150 ms because the first tick need not wait: ticks at 0, 50
        // and 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 100)
        var ticks = 0
        // The condition is true for ticks 0 and 1 and false at 2, so two emissions are expected.
        // toList returns only because the flow then completes.
        assertEquals(2, conditionTimerFlow(10.milliseconds, { ticks++ < 2 }).toList().size)
    }

    @Test
    fun takeUntilEndsWhenTheOtherFlowEmits() = runBlocking {
        val stop = MutableSharedFlow<Unit>()
        val values = flow { for (i in 1..100) { emit(i); delay(20) } }
        // The stop flow has no replay, so an emit made before takeUntil subscribes would be lost.
        // The 70 ms delay makes sure the subscription comes first.
        launch { delay(70); stop.emit(Unit) }
        val taken = withTimeout(1000) { values.takeUntil(stop).toList() }
        // Values arrive at 0, 20, 40 and 60 ms, so about four come before the stop at 70 ms. The
        // range allows for scheduling jitter, and withTimeout fails the test if the flow never
        // ends.
        assertTrue(taken.size in 3..5)
    }

    @Test
    fun sampleLatestSendsTheFirstValueThenTheLastOfEachCooldown() = runBlocking {
        val source = flow { emit("a"); delay(30); emit("b"); delay(30); emit("c") }
        // "a" at 0 ms passes at once. "b" at 30 ms and "c" at 60 ms fall inside the same 100 ms
        // cooldown, so only the latest, "c", is sent.
        assertEquals(listOf("a", "c"), source.sampleLatest(100.milliseconds).toList())
        // c comes while the cooldown waits to hand b to a busy collector: it follows b.
        val late = flow { emit("a"); delay(30); emit("b"); delay(220); emit("c") }
        // The rendezvous buffer has no room, so each send waits while onEach sleeps for 400 ms.
        // "b" is held from about 100 ms, and "c" arrives at 250 ms.
        val sent = late.sampleLatest(100.milliseconds).buffer(Channel.RENDEZVOUS).onEach { delay(400) }.toList()
        assertEquals(listOf("a", "b", "c"), sent)
    }

    @Test
    fun zipMakesOneArchiveAndUnzipKeepsEntriesInsideTheirFolder() {
        val log = folder.newFile("app.log").apply { writeText("log line") }
        val archive = log.zip()!!
        assertEquals("app.log.gz", archive.name)
        assertEquals("log line", ZipFile(archive).use { it.getInputStream(it.getEntry("app.log")).reader().readText() })
        // A second zip of the same file, with app.log.gz already present, is expected to give
        // null.
        assertNull(log.zip())

        val widget = File(folder.root, "w.wgt")
        ZipOutputStream(widget.outputStream()).use { out ->
            for (name in listOf("site/index.html", "../escaped.html")) {
                out.putNextEntry(ZipEntry(name))
                // Each entry's content is its own name, so a read-back shows which entry landed
                // where.
                out.write(name.toByteArray())
            }
        }
        val target = File(folder.root, "out/w")
        widget.unzip(target)
        assertEquals("site/index.html", File(target, "site/index.html").readText())
        // out/w combined with ../escaped.html would resolve to out/escaped.html.
        assertFalse(File(folder.root, "out/escaped.html").exists())
        // With no target, the archive is unpacked next to itself into a folder named without the
        // extension: w.wgt gives w.
        widget.unzip()
        assertTrue(File(folder.root, "w/site/index.html").exists())
    }
}
