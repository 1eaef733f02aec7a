/*
 * Checks how a region's SMIL geometry maps to clip-space values against a 1920 by 1080 root, and
 * how orientation strings and region lookup behave. Region takes its name, then top, left, width
 * and height, as strings in pixels or percent.
 */
package io.valnevo.player.view

import android.app.Application
import android.widget.FrameLayout
import io.valnevo.app
import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.player.view.extensions.normTop
import io.valnevo.player.view.extensions.normHeight
import io.valnevo.player.view.extensions.normLeft
import io.valnevo.player.view.extensions.normWidth
import io.valnevo.readSmil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegionGeometryTest {
    /**
     * The root that every geometry check divides by.
     */
    private val root = RootLayout().apply { width = 1920; height = 1080 }

    @Test
    fun pixelAndPercentSizesGiveTheRegionsClipSpaceQuad() {
        // The right half of the screen, in pixels and in percent.
        for (region in listOf(Region("r", "0", "960", "960", "1080"), Region("r", "0%", "50%", "50%", "100%"))) {
            // The pixel and percent forms give the same values because 50% of 1920 is 960.
            assertEquals(-0.5f, region.normWidth(root), 1e-6f)
            assertEquals(1f, region.normHeight(root), 1e-6f)
            // normLeft and normTop fit the region's centre in clip space: x = (960 + 480) / 1920 ×
            // 2 − 1 = 0.5, and y = 1 − 540 / 1080 × 2 = 0.
            assertEquals(0.5f, region.normLeft(root), 1e-6f)
            assertEquals(0f, region.normTop(root), 1e-6f)
        }
        // The top-left quarter.
        val quarter = Region("q", "0", "0", "960", "540")
        // The centre is at (480, 270): x = 480 / 1920 × 2 − 1 = −0.5, and y = 1 − 270 / 1080 × 2 =
        // 0.5, with y growing upward.
        assertEquals(-0.5f, quarter.normLeft(root), 1e-6f)
        assertEquals(0.5f, quarter.normTop(root), 1e-6f)
    }

    @Test
    fun orientationRulesAndRegionLookup() {
        // Both portrait variants count as portrait.
        assertTrue("PORTRAIT".isPortrait() && "PORTRAIT_FLIPPED".isPortrait())
        // Neither landscape variant nor null counts as portrait.
        assertFalse("LANDSCAPE".isPortrait() || "LANDSCAPE_FLIPPED".isPortrait() || null.isPortrait())
        // Two metas name an orientation, portrait first.
        val head = readSmil(
            """<smil><head><meta restart="5"/><meta orientation="PORTRAIT"/><meta orientation="LANDSCAPE"/>
            <layout><root-layout width="1920" height="1080"/><region regionName="main" top="0" left="0" width="10"
            height="10"/></layout></head></smil>"""
        ).header
        // The layout builds a render for each region in the header.
        val layout = LayoutImpl(FrameLayout(app), head)
        val main = layout.getRegionRender("main") as RegionRenderImpl
        assertEquals("main", main.getRegionName())
        // The first meta that names an orientation wins.
        assertEquals("PORTRAIT", main.orientation)
        // An unknown or null region name falls back to a render named GLOBAL.
        assertEquals("GLOBAL", (layout.getRegionRender("unknown") as RegionRenderImpl).getRegionName())
        assertEquals("GLOBAL", (layout.getRegionRender(null) as RegionRenderImpl).getRegionName())
    }
}
