/*
 * Keeps one shape's vertex and texture coordinates in direct, native-order float buffers, the form
 * glVertexAttribPointer reads from client memory. Texture2dProgram.draw uses the buffers, strides
 * and vertexCount.
 */
package io.valnevo.render.gles

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Vertex and texture coordinates of a shape, drawn as a triangle strip.
 */
open class Drawable2d(shape: Prefab) {
    enum class Prefab { FULL_RECTANGLE }

    val vertexArray: FloatBuffer
    val texCoordArray: FloatBuffer
    val vertexCount: Int
    val coordsPerVertex = 2
    /**
     * 2 floats of 4 bytes give 8 bytes per vertex, the packed size.
     */
    val vertexStride = coordsPerVertex * SIZEOF_FLOAT
    val texCoordStride = 2 * SIZEOF_FLOAT

    init {
        when (shape) {
            // The whole clip space, -1..1 on both axes; the sprite's scale gives the region's size.
            Prefab.FULL_RECTANGLE -> {
                // The order bottom-left, bottom-right, top-left, top-right forms two triangles as
                // a strip, and the texture coordinates follow the same corners.
                vertexArray = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
                texCoordArray = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
            }
        }
        // 8 floats with 2 per vertex give 4 vertices.
        vertexCount = vertexArray.capacity() / coordsPerVertex
    }

    companion object {
        const val SIZEOF_FLOAT = 4

        fun floatBuffer(vararg coords: Float): FloatBuffer =
            ByteBuffer.allocateDirect(coords.size * SIZEOF_FLOAT).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    put(coords)
                    // Rewound so that GL reads from the first value.
                    position(0)
                }
    }
}
