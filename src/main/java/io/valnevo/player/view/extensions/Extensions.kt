/*
 * Turns a region's top, left, width and height strings, given in pixels or percent of the root
 * layout, into OpenGL clip-space numbers. normWidth and normHeight give sprite scale factors, and
 * normLeft and normTop give centre positions. All of them go through fixPercent.
 */
package io.valnevo.player.view.extensions

import io.valnevo.model.Region
import io.valnevo.model.RootLayout

fun Region.normTop(rootlayout: RootLayout): Float {
    // Maps the region's top edge and height to a vertical centre, with y pointing up. For example,
    // top 0 and height 0.5 give 0.5.
    return 1f - normHeight(rootlayout) - 2 * top.fixPercent(rootlayout.height)
}

fun Region.normLeft(rootlayout: RootLayout): Float {
    // normWidth is negative, so this adds the width. For example, left 0.25 and width 0.5 give
    // centre 0.
    return 2 * left.fixPercent(rootlayout.width) - normWidth(rootlayout) - 1
}

fun Region.normWidth(rootlayout: RootLayout): Float {
    return -width.fixPercent(rootlayout.width)
}

fun Region.normHeight(rootlayout: RootLayout): Float {
    return height.fixPercent(rootlayout.height)
}

private fun String.fixPercent(from: Int): Float {
    // Returns a fraction of from. With from 1920, "50%" gives 0.5 and "480" gives 0.25. A zero
    // from yields NaN or infinity.
    return (if (contains("%")) {
        // Text that is not a number once "%" is removed throws NumberFormatException.
        from / 100f * replace("%", "").toFloat()
    } else {
        toFloat()
    }) / from
}
