/*
 * Compiles and links a single program that draws an external OES texture on an indexed quad, and
 * keeps it for the current GL context. ShaderFactory creates the ShaderProgram on the first
 * useProgram, so that call must come from a thread with a current context; after the context is
 * gone it only drops the reference. A caller sets the matrix, the vertex buffer, the index buffer
 * and the texture, then drawElements issues the draw and disables both attributes.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.opengl.GLES20.*
import com.BriteTor.Ta.Utils.LogUtil
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/** Builds the one textured-quad program lazily on the current GL context. */
internal class ShaderFactory {
    private var program: ShaderProgram? = null

    /**
     * Activates the program on every call, so uniforms set afterwards go to this program.
     */
    fun useProgram(): ShaderProgram = (program ?: ShaderProgram().also { program = it }).apply { use() }

    /** The context is already gone, so its objects are only forgotten. */
    fun onContextDestroyed() {
        program = null
    }
}

/** Draws an external (OES) texture on a quad; the calls follow Billboard.render's order. */
internal class ShaderProgram {
    /**
     * Compile and link status are checked only to log the info log; construction continues either
     * way.
     */
    private val id = glCreateProgram().also {
        glAttachShader(it, compile(GL_VERTEX_SHADER, VERTEX_SHADER))
        glAttachShader(it, compile(GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        glLinkProgram(it)
        val status = IntArray(1)
        glGetProgramiv(it, GL_LINK_STATUS, status, 0)
        if (status[0] == 0) LogUtil.d("[Shader] link failed: ${glGetProgramInfoLog(it)}")
    }
    private val position = glGetAttribLocation(id, "aPosition")
    private val texCoord = glGetAttribLocation(id, "aTexCoord")
    private val viewProjection = glGetUniformLocation(id, "uViewProjection")
    private val sampler = glGetUniformLocation(id, "uTexture")

    private var drawMode = GL_TRIANGLES
    private var count = 0
    private var type = GL_UNSIGNED_SHORT
    private var indexBuffer: ShortBuffer? = null

    fun use() = glUseProgram(id)

    fun useViewProjectionMatrix(matrix: FloatArray) = glUniformMatrix4fv(viewProjection, 1, false, matrix, 0)

    fun useVertexBuffer(coordinatesPerVertex: Int, vertexStride: Int, buffer: FloatBuffer) {
        glEnableVertexAttribArray(position)
        glVertexAttribPointer(position, coordinatesPerVertex, GL_FLOAT, false, vertexStride, buffer)
    }

    /**
     * Nothing is drawn here; the values are kept for drawElements.
     */
    fun useIndexBuffer(drawMode: Int, count: Int, type: Int, indexBuffer: ShortBuffer) {
        this.drawMode = drawMode
        this.count = count
        this.type = type
        this.indexBuffer = indexBuffer
    }

    /**
     * The texture is bound to unit 0 and the sampler is set to unit 0; texture coordinates are two
     * floats per vertex, a stride of 8 bytes.
     */
    fun useTexture(target: Int, textureId: Int, texCoordinates: FloatBuffer) {
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(target, textureId)
        glUniform1i(sampler, 0)
        glEnableVertexAttribArray(texCoord)
        glVertexAttribPointer(texCoord, 2, GL_FLOAT, false, 2 * Float.SIZE_BYTES, texCoordinates)
    }

    fun drawElements() {
        // Without an index buffer no draw is issued, but both attributes are still disabled, so
        // each draw must enable them again through useVertexBuffer and useTexture.
        indexBuffer?.let { glDrawElements(drawMode, count, type, it) }
        glDisableVertexAttribArray(position)
        glDisableVertexAttribArray(texCoord)
    }

    private fun compile(kind: Int, source: String): Int = glCreateShader(kind).also {
        glShaderSource(it, source)
        glCompileShader(it)
        val status = IntArray(1)
        glGetShaderiv(it, GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) LogUtil.d("[Shader] compile failed: ${glGetShaderInfoLog(it)}")
    }

    companion object {
        private const val VERTEX_SHADER = """
            uniform mat4 uViewProjection;
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uViewProjection * aPosition;
                vTexCoord = aTexCoord;
            }"""
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }"""
    }
}
