/*
 * A sprite stores the scale, position, rotation and texture id set through its setters and
 * rebuilds its matrices on every draw, so a change takes effect on the next frame. The shape comes
 * from the Drawable2d it wraps, and Texture2dProgram does the GL work.
 */
package io.valnevo.render.gles

import android.opengl.Matrix

/**
 * A textured shape placed in clip space by scale, rotation and position, applied in that order.
 */
class Sprite2d(private val drawable: Drawable2d) {
    private var scaleX = 1f
    private var scaleY = 1f
    private var positionX = 0f
    private var positionY = 0f
    private var rotation = 0f
    private var textureId = -1

    private val modelViewMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    /**
     * Starts as identity and nothing in this class changes it.
     */
    private val texMatrix = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }

    fun setScale(x: Float, y: Float) {
        scaleX = x
        scaleY = y
    }

    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
    }

    /**
     * Degrees, counter-clockwise.
     */
    fun setRotation(angle: Float) {
        rotation = angle
    }

    fun setTexture(textureId: Int) {
        this.textureId = textureId
    }

    /**
     * Matrix calls post-multiply, so a vertex is scaled first, then rotated, then translated, the
     * reverse of the call order.
     */
    fun draw(program: Texture2dProgram, projectionMatrix: FloatArray) {
        Matrix.setIdentityM(modelViewMatrix, 0)
        Matrix.translateM(modelViewMatrix, 0, positionX, positionY, 0f)
        Matrix.rotateM(modelViewMatrix, 0, rotation, 0f, 0f, 1f)
        Matrix.scaleM(modelViewMatrix, 0, scaleX, scaleY, 1f)
        // mvp = projection × model-view; the caller passes the projection on every draw.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0)
        program.draw(mvpMatrix, drawable, texMatrix, textureId)
    }
}
