/*
 * Draws one textured quad with OpenGL ES. The four corners come from renderArea and elevation, the
 * two triangles from a shared index buffer, and the texture coordinates from the attached Texture,
 * chosen by screen orientation. refreshRenderAssets must run after renderArea or elevation change
 * and before the first render, because vertexBuffer starts empty. render selects the shader
 * program, then feeds it the matrix, vertices, indices and texture before drawElements.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.graphics.RectF
import android.opengl.GLES20
import android.view.View
import com.BriteTor.Ta.Extensions.toFloatBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

internal class Billboard(override val key: Int) : IRenderItem {

    private val coordinatesPerVertex = 3
    override var elevation: Float = 0f

    /**
     * Bytes from one vertex to the next: 3 floats × 4 bytes = 12.
     */
    private val vertexStride : Int = coordinatesPerVertex * Float.SIZE_BYTES // 4 bytes per float
    private var vertexBuffer: FloatBuffer = FloatBuffer.allocate(0)
    override var visibility : Int = View.VISIBLE

    override var renderArea: RectF = RectF(-1f,-1f, 1f,1f)
    override var recordAble : Boolean = true
    private var outlineVertexBufferCache : FloatBuffer? = null

    override fun refreshRenderAssets() {
        vertexBuffer = generateVertexData()
    }
    
    /**
     * Each corner's x and y are negated. With the default renderArea (-1,-1,1,1) the vertices are
     * (1,1), (-1,1), (-1,-1) and (1,-1), all at z = elevation.
     */
    private fun generateVertexData() : FloatBuffer {
        return floatArrayOf(
            -renderArea.left, -renderArea.top, elevation,
            -renderArea.right, -renderArea.top, elevation,
            -renderArea.right, -renderArea.bottom, elevation,
            -renderArea.left, -renderArea.bottom, elevation,
        ).toFloatBuffer()
    }

    // Use to access texture.
    internal var texture = TextureFactory.defaultTexture

    internal fun getVisibility(): Int = visibility

    /**
     * Encapsulates the OpenGL ES instructions for rendering this shape.
     */
    internal fun render(
        @Orientation orientation : Int,
        shaders: ShaderFactory,
        viewProjectionMatrix: FloatArray
    ) {

        val textureBinding = texture.glTextureBinding
        // Which coordinate buffer is returned depends on both orientation and the texture's
        // current direction.
        val textureCoordinates = texture.getTexCoordinates(orientation)
        val program = shaders.useProgram()
        program.useViewProjectionMatrix(viewProjectionMatrix)
        program.useVertexBuffer(
            coordinatesPerVertex = coordinatesPerVertex,
            vertexStride = vertexStride,
            buffer = vertexBuffer
        )

        program.useIndexBuffer(
            drawMode = GLES20.GL_TRIANGLES,
            count = trianglesIndexCount,
            type = GLES20.GL_UNSIGNED_SHORT,
            indexBuffer = trianglesIndexBuffer
        )
        program.useTexture(
            target = textureBinding.glTexType,
            textureId = textureBinding.glTexName,
            texCoordinates = textureCoordinates
        )
        program.drawElements()
    }

    fun release() {
    }

    companion object {
        /**
         * Indices 0-1-2 and 0-2-3 split the quad into two triangles that share the 0–2 diagonal.
         */
        private val triangleDrawOrder : ShortArray = shortArrayOf(0, 1, 2, 0, 2, 3)
        private val trianglesIndexCount = triangleDrawOrder.size
        /**
         * A direct, native-order buffer built once and shared by every Billboard. position is
         * reset to 0 after put so that reading starts at the first index.
         */
        private val trianglesIndexBuffer: ShortBuffer = ByteBuffer.allocateDirect(triangleDrawOrder.size * Short.SIZE_BYTES).run {
            order(ByteOrder.nativeOrder())
            asShortBuffer().apply{
                put(triangleDrawOrder)
                position(0)
            }
        }
    }
}
