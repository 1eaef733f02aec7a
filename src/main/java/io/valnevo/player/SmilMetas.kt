package io.valnevo.player

import io.valnevo.model.Meta

/**
 * Seconds that the watchdog keeps quiet while the player is paused: the first meta that sets
 * restart, else 15.
 */
internal fun getRestart(metas: List<Meta>): Int = metas.firstNotNullOfOrNull { it.restart } ?: 15

/**
 * Seconds between screenshots: the first meta that sets screenshot, else 60.
 */
internal fun getScreenshot(metas: List<Meta>): Int = metas.firstNotNullOfOrNull { it.screenshot } ?: 60
