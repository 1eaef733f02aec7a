/*
 * Compiles and links a GLSL ES program that samples an external OES texture, such as one a
 * SurfaceTexture fills. Init looks up its uniform and attribute locations once.
 * createTextureObject makes the texture a producer writes into. draw binds that texture, sets both
 * matrices, points the attributes at a Drawable2d's buffers, issues a triangle strip and then
 * unbinds everything. Construction needs a current GL context, and a failed compile or link throws
 * IllegalStateException from check.
 */
package io.valnevo.render.gles

import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * An OpenGL ES 2.0 program that draws a sprite with a texture. It must be built, used and released
 * on the GL thread.
 */
class Texture2dProgram(programType: ProgramType) {
    enum class ProgramType { TEXTURE_EXT }

    /**
     * Fixed by programType; every bind and glTexParameteri in this class uses it.
     */
    private val textureTarget: Int
    private val programHandle: Int
    private val mvpMatrixLoc: Int
    private val texMatrixLoc: Int
    private val positionLoc: Int
    private val textureCoordLoc: Int

    /**
     * Size in pixels of the texture that this program samples.
     */
    var texWidth = 0
        private set
    var texHeight = 0
        private set

    init {
        when (programType) {
            ProgramType.TEXTURE_EXT -> {
                textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                programHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT)
            }
        }
        // Each location is -1 if the linked program has no active variable of that name; these
        // names match the shaders below.
        mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix")
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix")
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition")
        textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord")
    }

    /**
     * Stores the size only and makes no GL call.
     */
    fun setTexSize(width: Int, height: Int) {
        texWidth = width
        texHeight = height
    }

    /**
     * A new texture for a SurfaceTexture to fill; the program draws from it.
     */
    fun createTextureObject(): Int {
        // glGenTextures fills the one-element array with a new texture name.
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(textureTarget, textures[0])
        // External OES textures allow no mipmaps and only clamp-to-edge wrapping, and these
        // settings meet both rules.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // The texture stays bound to textureTarget when this returns.
        return textures[0]
    }

    fun draw(mvpMatrix: FloatArray, drawable: Drawable2d, texMatrix: FloatArray, textureId: Int) {
        GLES20.glUseProgram(programHandle)
        // Unit 0 is used; sTexture is never set, so the sampler keeps its default unit of 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureTarget, textureId)
        // transpose is false because android.opengl.Matrix arrays are column-major.
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        // The last argument is the drawable's direct FloatBuffer, which GL reads from its current
        // position.
        GLES20.glVertexAttribPointer(positionLoc, drawable.coordsPerVertex, GLES20.GL_FLOAT, false,
            drawable.vertexStride, drawable.vertexArray)
        GLES20.glEnableVertexAttribArray(textureCoordLoc)
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false,
            drawable.texCoordStride, drawable.texCoordArray)
        // Four vertices as a strip make the two triangles of the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount)
        // The attributes, texture and program are unbound after each draw, so the next GL user on
        // the thread starts from cleared state.
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(textureCoordLoc)
        GLES20.glBindTexture(textureTarget, 0)
        GLES20.glUseProgram(0)
    }

    fun release() {
        // After release the program must not be drawn with.
        GLES20.glDeleteProgram(programHandle)
    }

    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource))
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // check throws IllegalStateException carrying the driver's link log.
        check(status[0] == GLES20.GL_TRUE) { "Program link failed: " + GLES20.glGetProgramInfoLog(program) }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A compile status of 0 means failure, and the message carries the shader log.
        check(status[0] != 0) { "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    companion object {
        /**
         * The position is multiplied by uMVPMatrix and the texture coordinate by uTexMatrix, which
         * Sprite2d passes as identity.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = (uTexMatrix * aTextureCoord).xy;
            }
        """

        /**
         * The extension directive must come first for samplerExternalOES to compile.
         */
        private const val FRAGMENT_SHADER_EXT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
    }
}
