/*
 * Parses one SMIL document that uses every head and body element and checks that each lands in its
 * class with the expected values. It covers two metas, the root layout size, the single region's
 * name, width and sync, and a seq holding a prefetch and a par. The par's img, video and ref must
 * become Image, Video and Web, and durationSec is tried on both "10s" and "5".
 */
package io.valnevo.model

import io.valnevo.readSmil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SmilTest {
    @Test
    fun readsHeadLayoutAndBodyIntoTheirClasses() {
        val smil = readSmil(
            """<smil><head>
            <meta screenshot="30" restart="20" collectLogs="true"/>
            <meta orientation="PORTRAIT" syncServerUrl="https://sync.test" syncGroupName="g" syncGroupIds="1,2"/>
            <layout><root-layout width="1920" height="1080"/>
            <region regionName="main" top="0" left="0" width="50%" height="1080" sync="true"/></layout>
            </head><body><seq id="s" repeatCount="indefinite">
            <prefetch src="http://h/p.jpg"/>
            <par begin="s" end="x"><img id="i" region="main" src="http://h/a.jpg" dur="10s"/>
            <video region="main" src="http://h/b.mp4"/><ref region="main" src="http://h/w.wgt" dur="5"/></par>
            </seq></body></smil>"""
        )
        // metas keep document order, so index 0 is the first meta.
        assertEquals(30, smil.header.metas[0].screenshot)
        assertEquals(true, smil.header.metas[0].collectLogs)
        assertEquals("PORTRAIT", smil.header.metas[1].orientation)
        assertEquals(1920, smil.header.layout.rootLayout.width)
        assertEquals(1080, smil.header.layout.rootLayout.height)
        val region = smil.header.layout.regions.single()
        // The width keeps its percent sign; fixPercent turns it into a fraction later.
        assertEquals(listOf("main", "50%", "true"), listOf(region.name, region.width, region.sync))

        val seq = smil.body.elements.single() as Seq
        assertEquals("indefinite", seq.repeatCount)
        // Destructuring takes the first two children in document order.
        val (prefetch, par) = seq.elements!!
        assertEquals("http://h/p.jpg", (prefetch as Prefetch).src)
        par as Par
        assertEquals(listOf("s", "x"), listOf(par.begin, par.end))
        val (image, video, web) = par.elements!!
        // video and ref reach Video and Web through their @Root names.
        assertTrue(image is Image && video is Video && web is Web)
        // durationSec strips the "s", so "10s" gives 10 while "5" is parsed as it stands.
        assertEquals(10, (image as Image).durationSec())
        assertEquals("main", (video as Video).region)
        assertEquals(5, (web as Web).durationSec())
    }
}
