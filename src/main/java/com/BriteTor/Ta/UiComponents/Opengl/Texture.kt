/*
 * Wraps an external OES texture so that frames written to its Surface can be sampled by the
 * renderer. valid() creates the GL texture and both wrappers lazily, the first time the binding,
 * surface or update is requested, so that first call must come from a thread with a current GL
 * context. updateTexture posts a new direction from any thread; update() on the GL thread applies
 * it and latches the latest frame. getTexCoordinates then picks one of the shared corner orders in
 * the companion by direction and screen orientation.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Size
import android.view.Surface
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.toFloatBuffer
import com.BriteTor.Ta.Utils.LogUtil
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class Texture(private val key : Int) : ITexture {

    /**
     * Reading this property may create the GL texture through valid().
     */
    val glTextureBinding: TextureBinding get() {
        return valid().run {
            TextureBinding(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.glTextureHolder)
        }
    }

    /**
     * compareAndSet in valid() and release() makes creation and deletion each happen once per
     * lifecycle.
     */
    private val textureInitialized = AtomicBoolean(false)
    /**
     * Holds a pending direction written by updateTexture on any thread and consumed once by
     * update().
     */
    private val updateInfo = AtomicReference<TextureDirection?>(null)
    private var glTextureHolder: Int = 0                    // Uploaded name in graphic instance
    private var glTextureUpdated: Int = -1                  // -1=NONE 0=SUCCESS

    // in response to the rotated texture direction
    internal var direction: TextureDirection = TextureDirection.BackFacingCamera

    private var surfaceTextureHolder: SurfaceTexture? = null
    private var surfaceHolder: Surface? = null

    internal fun valid() : Texture{
        // Only the first caller after construction or release creates the texture. If
        // glGenTextures yields 0, the flag is reset so that a later call retries.
        if(textureInitialized.compareAndSet(false, true)){
            // Generate the actual texture
            val textures = IntArray(1)
            GLES20.glGenTextures(textures.size, textures, 0)
            val texture = textures[0]
            if(texture != 0){
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
                LogUtil.checkGLError("GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, $texture)")
                // Nearest filtering with edge clamping; external OES textures accept only
                // clamp-to-edge wrapping.
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                LogUtil.checkGLError("GLES20.glTexParameter()")
                glTextureHolder = texture
                // Any earlier wrappers are released before new ones are bound to the new texture
                // name.
                surfaceTextureHolder?.release()
                surfaceHolder?.release()
                surfaceTextureHolder = SurfaceTexture(glTextureHolder)
                surfaceHolder = Surface(surfaceTextureHolder)
            }else{
                if(texture != 0){
                    GLES20.glDeleteTextures(1, textures, 0)
                }
                textureInitialized.set(false)
            }
        }
        return this
    }

    fun getTexCoordinates(
        @Orientation orientation : Int
    ): FloatBuffer {
        // Decoding and TomskCamera ignore orientation and use the back-facing landscape order.
        // Front-facing portrait switches to the mirrored order when config.isMirrorMode is set. An
        // unmatched orientation in either camera branch falls back to the front-facing portrait
        // order.
        return when(direction){
            TextureDirection.Decoding -> backFacingLandTexCoordinatesBuffer
            // rotated while in front camera
            TextureDirection.FrontFacingCamera -> when{
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> frontFacingLandTexCoordinatesBuffer
                orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> when{
                    (!config.isMirrorMode) -> frontFacingTexCoordinatesBuffer
                    else -> frontFacingMirrorTexCoordinatesBuffer
                }
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> frontFacingReverseLandTexCoordinatesBuffer
                else -> frontFacingTexCoordinatesBuffer
            }
            // rotated while in back camera
            TextureDirection.BackFacingCamera -> when{
                orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> backFacingLandTexCoordinatesBuffer
                orientation== ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> backFacingTexCoordinatesBuffer
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> backFacingReverseLandTexCoordinatesBuffer
                else -> frontFacingTexCoordinatesBuffer
            }
            TextureDirection.TomskCamera -> backFacingLandTexCoordinatesBuffer
        }
    }

    override val surfaceTexture : SurfaceTexture get() {
        val texture = this.valid()
        val surfaceTexture = texture.surfaceTextureHolder
        // Null here means valid() could not create the texture, so callers get an exception
        // instead of a null value.
        if(surfaceTexture == null) throw RuntimeException("cannot create surfaceTexture")
        return surfaceTexture
    }

    override val surface: Surface get() {
        val texture = this.valid()
        val surfaceHolder = texture.surfaceHolder
        if(surfaceHolder == null) throw RuntimeException("cannot create surface")
        return surfaceHolder
    }

    /**
     * Sets the size of the buffers that producers get through the Surface. Reading surfaceTexture
     * may create the texture first.
     */
    override fun setDefaultBufferSize(size: Size) {
        surfaceTexture.setDefaultBufferSize(size.width, size.height)
    }

    override fun updateTexture(direction: TextureDirection) {
        updateInfo.set(direction)
    }
    fun update(){
        val texture = this.valid()
        // getAndSet(null) applies each posted direction once; if several are posted between
        // frames, only the last is kept.
        val updateDirection = texture.updateInfo.getAndSet(null)
        if(updateDirection != null) texture.direction = updateDirection
        LogUtil.glD("[Texture] UPDATE TEXTURE_EXTERNAL_OES#$key, glTexture=${texture.glTextureHolder}")
        // updateTexImage latches the newest frame into the GL texture and must run on the thread
        // that owns the GL context.
        texture.surfaceTexture.updateTexImage()
        texture.glTextureUpdated = 0
    }

    fun release(){
        // The GL name is deleted only if it was created, but the wrappers are released either way.
        // A later valid() then builds everything anew.
        if(textureInitialized.compareAndSet(true, false)) {
            val textures = IntArray(1) { glTextureHolder }
            GLES20.glDeleteTextures(textures.size, textures, 0)
            glTextureHolder = 0
        }
        surfaceTextureHolder?.release()
        surfaceTextureHolder = null
        surfaceHolder?.release()
        surfaceHolder = null
    }

    data class TextureBinding(val glTexType:Int, val glTexName:Int)

    companion object{
        // Texture corner coordinates.
        private val nw = PointF(0f, 0f)
        private val ne = PointF(1f, 0f)
        private val sw = PointF(0f, 1f)
        private val se = PointF(1f, 1f)

        /**
         * Packs four corners into eight floats, in the order given. For example nw, ne, se, sw
         * gives 0,0, 1,0, 1,1, 0,1.
         */
        internal fun generateTexCoordinates(first : PointF, second: PointF, third: PointF, forth: PointF) : FloatBuffer {
            return floatArrayOf(
                first.x, first.y,     // V1
                second.x, second.y,   // V2
                third.x, third.y,     // V3
                forth.x, forth.y,     // V4
            ).toFloatBuffer()
        }
        /**
         * Each buffer is built on first use and shared by every Texture instance.
         */
        private val frontFacingReverseLandTexCoordinatesBuffer: FloatBuffer by lazy {
            createFrontFacingReverseLandTexCoordinatesBuffer()
        }
        private fun createFrontFacingReverseLandTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(sw, se, ne, nw)
        }

        private val backFacingReverseLandTexCoordinatesBuffer: FloatBuffer by lazy {
            createBackFacingReverseLandTexCoordinatesBuffer()
        }
        /**
         * Each reverse-landscape order is its landscape order turned half a turn, with every
         * corner swapped for its opposite, as se, sw, nw, ne is to nw, ne, se, sw.
         */
        private fun createBackFacingReverseLandTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(se, sw, nw, ne)
        }

        // while in landscape mode (base coordinate, rotation = 0)
        private val frontFacingLandTexCoordinatesBuffer: FloatBuffer by lazy {
            createFrontFacingLandTexCoordinatesBuffer()
        }
        private fun createFrontFacingLandTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(ne, nw, sw, se)
        }

        private val backFacingLandTexCoordinatesBuffer: FloatBuffer by lazy {
            createBackFacingLandTexCoordinatesBuffer()
        }
        private fun createBackFacingLandTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(nw, ne, se, sw)
        }

        // while in portrait mode (base coordinate rotated by 90'degree from origin)
        private val frontFacingTexCoordinatesBuffer: FloatBuffer by lazy {
            createFrontFacingTexCoordinatesBuffer()
        }

        /**
         * The mirrored buffer is this order with left and right swapped (se↔sw, ne↔nw).
         */
        private fun createFrontFacingTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(se, ne, nw, sw)
        }

        private val frontFacingMirrorTexCoordinatesBuffer: FloatBuffer by lazy {
            createFrontFacingMirrorTexCoordinatesBuffer()
        }
        private fun createFrontFacingMirrorTexCoordinatesBuffer(): FloatBuffer {
            // This produces the same order as the back-facing portrait buffer: sw, nw, ne, se.
            return generateTexCoordinates(sw, nw, ne, se)
        }

        private val backFacingTexCoordinatesBuffer: FloatBuffer by lazy {
            createBackFacingTexCoordinatesBuffer()
        }
        private fun createBackFacingTexCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(sw, nw, ne, se)
        }

        /**
         * The three Tomsk orders repeat the back-facing reverse-landscape, landscape and portrait
         * orders, in that sequence.
         */
        private val tomskTexReverseLandscapeCoordinatesBuffer : FloatBuffer by lazy {
            createTomskTexReverseLandscapeCoordinatesBuffer()
        }

        private fun createTomskTexReverseLandscapeCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(se, sw, nw, ne)
        }

        private val tomskTexLandscapeCoordinatesBuffer : FloatBuffer by lazy {
            createTomskTexLandscapeCoordinatesBuffer()
        }

        private fun createTomskTexLandscapeCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(nw, ne, se, sw)
        }

        private val tomskTexPortraitCoordinatesBuffer : FloatBuffer by lazy {
            createTomskTexPortraitCoordinatesBuffer()
        }

        private fun createTomskTexPortraitCoordinatesBuffer(): FloatBuffer {
            return generateTexCoordinates(sw, nw, ne, se)
        }
    }
}
