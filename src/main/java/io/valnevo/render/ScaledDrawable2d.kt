package io.valnevo.render

import io.valnevo.render.gles.Drawable2d

/**
 * The shape of a region's sprite; the sprite's scale sizes it to the region.
 */
class ScaledDrawable2d(shape: Prefab) : Drawable2d(shape)
