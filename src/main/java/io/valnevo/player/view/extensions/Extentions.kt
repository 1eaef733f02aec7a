package io.valnevo.player.view.extensions

import io.valnevo.model.Region
import io.valnevo.model.RootLayout

fun Region.normTop(rootlayout: RootLayout): Float {
    // Maps the region's top edge and height to a vertical centre, with y pointing up. For example,
    // top 0 and height 0.5 give 0.5.
    return 1f - normlHeight(rootlayout) - 2 * top.fixProcent(rootlayout.height)
}

fun Region.normlLeft(rootlayout: RootLayout): Float {
    // normlWidth is negative, so this adds the width. For example, left 0.25 and width 0.5 give
    // centre 0.
    return 2 * left.fixProcent(rootlayout.width) - normlWidth(rootlayout) - 1
}

fun Region.normlWidth(rootlayout: RootLayout): Float {
    return -width.fixProcent(rootlayout.width)
}

fun Region.normlHeight(rootlayout: RootLayout): Float {
    return height.fixProcent(rootlayout.height)
}

private fun String.fixProcent(from: Int): Float {
    // Returns a fraction of from. With from 1920, "50%" gives 0.5 and "480" gives 0.25. A zero
    // from yields NaN or infinity.
    return (if (contains("%")) {
        from / 100f * replace("%", "").toFloat()
    } else {
        toFloat()
    }) / from
}
