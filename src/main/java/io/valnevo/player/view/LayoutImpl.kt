/*
 * Builds one RegionRenderImpl for each region of the head's layout, plus a fallback named
 * "GLOBAL", and forwards lifecycle calls to all of them. regionRenderCreated, onDrawLayout and
 * release each iterate while holding the synchronized map's lock.
 */
package io.valnevo.player.view

import android.view.ViewGroup

import io.valnevo.model.Head
import io.valnevo.model.Layout
import io.valnevo.model.Region
import io.valnevo.player.RegionRender

import java.util.Collections

class LayoutImpl(viewLayout: ViewGroup, val head: Head) {

  private val regionRenders = Collections.synchronizedMap(mutableMapOf<String, RegionRender>())
  private val layout: Layout = head.layout

  /**
   * The first meta with a non-null orientation wins; the value is null if no meta sets one.
   */
  private val orientation: String? get() {
    for (m in head.metas) {
      if (m.orientation != null) return m.orientation
    }
    return null
  }

  init {
    val rootLayout = layout.rootLayout
    val global = Region().apply { name = "GLOBAL" }
    regionRenders[global.name] = RegionRenderImpl(viewLayout, global, rootLayout, orientation)

    // For duplicate region names, associate keeps the last one; a region named "GLOBAL" replaces
    // the fallback because putAll runs afterwards.
    val map = layout.regions.associate { region ->
      region.name to RegionRenderImpl(viewLayout, region, rootLayout, orientation)
    }
    regionRenders.putAll(map)
  }

  fun regionRenderCreated() {
    synchronized(regionRenders) {
      for (regionRender in regionRenders.values) {
        regionRender.surfaceCreated()
      }
    }
  }

  /**
   * A null or unknown name returns the "GLOBAL" render, which init always creates.
   */
  fun getRegionRender(name: String?): RegionRender =
    if (regionRenders.containsKey(name))
      regionRenders[name]!!
    else
      regionRenders["GLOBAL"]!!

  @Suppress("unused")
  fun onDrawLayout() {
    synchronized(regionRenders) {
      for (regionRender in regionRenders.values) {
        regionRender.draw()
      }
    }
  }

  fun release() {
    synchronized(regionRenders) {
      for (regionRender in regionRenders.values) {
        regionRender.release()
      }
    }
  }
}
