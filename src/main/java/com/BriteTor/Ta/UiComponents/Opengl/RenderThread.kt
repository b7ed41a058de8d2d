/*
 * Runs a dedicated GL thread that owns one EGL context and draws id-ordered billboard render items
 * to the camera view's screen surface and, when one is set, to an encoder input surface. Other
 * threads never call GL themselves: they post closures through queueEvent, and the loop drains
 * them before each frame, so render-item creation, lookup and deletion all happen on the render
 * thread. Each pass creates the screen surface if needed, updates textures, draws visible items at
 * the preview size and recordable items into the encoding surface, then sleeps 33 ms. If a frame
 * throws, all EGL, shader and texture handles are forgotten so the next pass rebuilds them. stop
 * clears the loop flag and joins, and the thread's finally block releases the EGL objects.
 */
package com.BriteTor.Ta.UiComponents.Opengl

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix.multiplyMM
import android.opengl.Matrix.orthoM
import android.opengl.Matrix.setLookAtM
import android.util.Size
import android.view.Surface
import android.view.View

import com.BriteTor.Ta.Camera.EncodingParams
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.isEmpty
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.MediaCodec.CalculatedEncodingParams
import com.BriteTor.Ta.RotationManager
import com.BriteTor.Ta.Utils.LogUtil

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.TreeMap

/**
 * Implements IRenderer; parent supplies the surface holder that the screen surface is created
 * from.
 */
class RenderThread(val context: Context, private val parent: CameraSurfaceView) :
    IRenderer {

    /**
     * Moves Ready, then Invoked when start is called, Running once the thread body begins, Joining
     * during stop and Stopped after the join; nothing sets it back to Ready.
     */
    enum class Status { Ready, Invoked, Running, Joining, Stopped }

    /**
     * initialized looks only at screen, so a missing encoding surface never makes the loop
     * recreate anything.
     */
    private class SurfaceSet {
        var screen: EGLSurface? = EGL14.EGL_NO_SURFACE
        var encoding: EGLSurface? = EGL14.EGL_NO_SURFACE
        val initialized: Boolean get() = screen != EGL14.EGL_NO_SURFACE
        fun onContextDestroyed() {
            screen = EGL14.EGL_NO_SURFACE
            encoding = EGL14.EGL_NO_SURFACE
        }
    }

    companion object {
        private val viewMatrix = FloatArray(16).also {
            setLookAtM(it, 0, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0.0f)
        }

        /**
         * Calls eglChooseConfig twice: the first call, with a null array, only yields the match
         * count, and the second fills an array of that size. It asks for RGBA 8888, ES 2 and
         * EGL_RECORDABLE_ANDROID, so surfaces made from it can feed a video encoder; the first
         * match is used.
         */
        private fun createEglConfig(eglDisplay: EGLDisplay?): EGLConfig {
            val attr = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE,
                8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE)
            val numConfigs = intArrayOf(0)
            // first query only the number of matching configs
            if (!EGL14.eglChooseConfig(eglDisplay, attr, 0, null, 0, 0, numConfigs, 0))
                throw RuntimeException("Unable to find RGB24 Config")
            val count = numConfigs[0]
            val configs = kotlin.arrayOfNulls<EGLConfig>(count)
            if (!EGL14.eglChooseConfig(eglDisplay, attr, 0, configs, 0, count, numConfigs, 0))
                throw RuntimeException("Unable to find RGB24 Config")
            return configs[0] ?: throw RuntimeException("Unable to find RGB24 Config")
        }

    }

    /**
     * Builds display, config and context lazily on the first call that goes through valid(), and
     * again after onContextDestroyed has reset the fields.
     */
    private class GLHelper {
        private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
        private var eglConfig: EGLConfig? = null
        private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT

        val initialized: Boolean get() = eglContext != EGL14.EGL_NO_CONTEXT

        /**
         * Only forgets the handles without destroying them, so the next valid() builds a fresh
         * display and context.
         */
        fun onContextDestroyed() {
            eglDisplay = EGL14.EGL_NO_DISPLAY
            eglConfig = null
            eglContext = EGL14.EGL_NO_CONTEXT
        }

        /**
         * Readiness is judged by the context alone; once one exists, every later call returns at
         * once.
         */
        private fun valid(): GLHelper {
            if (!initialized) {
                val version = intArrayOf(0, 0)
                val minor = intArrayOf(0, 0)

                val contextAttr = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY) ?: throw IllegalStateException("cannot get egl-display")
                EGL14.eglInitialize(eglDisplay, version, 0, minor, 0)
                LogUtil.d("[Renderer] EGL14.eglInitialize(version=${version[0]},${minor[0]})")
                eglConfig = createEglConfig(eglDisplay)
                eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttr, 0)
                LogUtil.d("[Renderer] EGL14.eglCreateContext(eglContext=${eglContext})")
                GLES20.glClearColor(1f, .1f, .1f, 1f)
            }
            return this
        }

        /**
         * target may be a Surface or, as the loop passes, a SurfaceHolder; no extra attributes are
         * given.
         */
        fun createWindowSurface(target: Any): EGLSurface = valid().run {
            EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target, intArrayOf(EGL14.EGL_NONE), 0)
        }

        fun destroyWindowSurface(target: EGLSurface?) {
            EGL14.eglDestroySurface(valid().eglDisplay, target)
        }

        /**
         * Makes the surface current and clears it, then runs the action without swapping, so GL
         * objects can be built against the context before any frame is shown.
         */
        fun prepare(target: EGLSurface?, prepareAction: () -> Unit) = valid().run {
            EGL14.eglMakeCurrent(eglDisplay, target, target, eglContext)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            prepareAction()
        }

        /**
         * The swap at the end presents the frame; with no size the viewport falls back to a fixed
         * 1080x1920.
         */
        fun render(target: EGLSurface?, viewport: Size?, renderAction: () -> Unit) {
            valid().run {
                EGL14.eglMakeCurrent(eglDisplay, target, target, eglContext)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                viewport?.apply { GLES20.glViewport(0, 0, this.width, this.height) } ?: GLES20.glViewport(0, 0, 1080, 1920)
                renderAction()
                EGL14.eglSwapBuffers(eglDisplay, target)
            }
        }

        /**
         * In dual-camera mode the frame goes into the overlay rectangle at offsetX/offsetY,
         * otherwise into a full-width crop starting at cropOffsetY; with no params the whole
         * encoding size from sessionInfo is used.
         */
        fun render(target: EGLSurface?, encodingParams: EncodingParams?, renderAction: () -> Unit) {
            valid().run {
                EGL14.eglMakeCurrent(eglDisplay, target, target, eglContext)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                // Set the viewport to the overlay area (dual camera) or the crop area
                encodingParams?.apply {
                    if (config.isDualCamera())
                        GLES20.glViewport(offsetX, offsetY, overlayWidth, overlayHeight)
                    else
                        GLES20.glViewport(0, cropOffsetY, cropWidth, cropHeight)
                } ?: run {
                    GLES20.glViewport(0, 0,
                        sessionInfo.videoEncodingSizeWidth, sessionInfo.videoEncodingSizeHeight)
                }
                renderAction()
                EGL14.eglSwapBuffers(eglDisplay, target)
            }
        }

        /**
         * Unbinds the surfaces but keeps the context current, so releaseAction can still destroy
         * surfaces; then the context, thread binding and display are torn down and the handles
         * reset.
         */
        fun release(releaseAction: GLHelper.() -> Unit) = with(this) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext)
            releaseAction()
            if (eglContext != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(eglDisplay, eglContext)

            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)

            this.onContextDestroyed()
        }

    }

    /**
     * The encoding surface is only created once glHelper exists. A surface assigned before the
     * thread has started leaves encoding unset. The previous encoding surface is destroyed first.
     */
    override var outputSurface: Surface? = null
        set(value) {
            // Before the old encoding surface is destroyed, the field already holds the new value.
            // A null value leaves encoding at EGL_NO_SURFACE, which makes the loop skip the
            // encoder pass.
            field = value
            eglSurfaces.encoding.takeIf { it != EGL14.EGL_NO_SURFACE }?.let { glHelper?.destroyWindowSurface(it) }
            eglSurfaces.encoding = EGL14.EGL_NO_SURFACE
            if (value != null) {
                eglSurfaces.encoding = glHelper?.createWindowSurface(value) ?: EGL14.EGL_NO_SURFACE
                CalculatedEncodingParams.calculate()
            }
        }

    /**
     * The screen pass runs only while previewSize.isEmpty() is false.
     */
    override var previewSize: Size = Size(0, 0)
        set(value) { field = value; }

    var status: Status = Status.Ready
        private set

    /**
     * Volatile so a false written by stop() on another thread is seen by the loop, which checks it
     * once per pass.
     */
    @Volatile private var loop = false

    private val eglSurfaces = SurfaceSet()

    /**
     * Lock-free so any thread can post while the render thread drains it.
     */
    private val runnableQueue = ConcurrentLinkedQueue<Runnable>()

    /**
     * Camera at z = -1 looking at the origin with +y up, times an orthographic box of -1..1 in x
     * and y and depth 0..10; every item receives this product of projection and view.
     */
    private val viewProjectionMatrix: FloatArray = FloatArray(16).also {
        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)
        setLookAtM(viewMatrix, 0, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0.0f)
        orthoM(projectionMatrix, 0, -1f, 1f, -1f, 1f, 0f, 10f)
        multiplyMM(it, 0, projectionMatrix, 0, viewMatrix, 0)
    }

    /**
     * Nothing wakes the thread: the runnable runs on the next loop pass, and never if the loop is
     * not running.
     */
    override fun queueEvent(runnable: Runnable) {
        this.runnableQueue.add(runnable)
    }

    /**
     * Done on the render thread so each item's release runs where the context is current.
     */
    override fun clearRenderItems() {
        this.queueEvent {
            renderItems.forEach { it.value.release() }
            renderItems.clear()
        }
    }

    private val thread = object : Thread("renderThread") {
        override fun run() {
            status = Status.Running
            loop = true
            // Until this line glHelper is null, so an outputSurface assigned earlier creates no
            // encoding surface.
            this@RenderThread.glHelper = GLHelper()
            try {
                while (loop) {

                    // create and bind the on-screen surface until it is available
                    if (!eglSurfaces.initialized) {
                        // Tried again on each pass while no screen surface is set, which includes
                        // every pass after a context loss; prepare then lets every texture rebuild
                        // its GL objects.
                        eglSurfaces.screen = glHelper?.createWindowSurface(parent.holder) ?: EGL14.EGL_NO_SURFACE
                        glHelper?.prepare(eglSurfaces.screen) {
                            textureFactory.forEach { texture -> (texture as Texture).valid() }
                        }
                    }

                    // Runnables posted during the drain run in the same pass. This sits outside
                    // the frame's try, so an exception from a runnable reaches the outer catch and
                    // ends the thread.
                    runnableQueue.apply {
                        while (size > 0) remove().run()
                    }

                    run render@{
                        try {
                            textureFactory.forEach { texture -> (texture as Texture).valid().update() }

                            if (!previewSize.isEmpty()) {
                                glHelper?.render(eglSurfaces.screen, previewSize) {

                                    // TreeMap order means items are drawn in ascending id, so
                                    // higher ids are drawn later.
                                    renderItems.forEach { if (it.value.visibility == View.VISIBLE) it.value.render(RotationManager.getScreenOrientation(), shaderFactory, viewProjectionMatrix)  }
                                }
                            }
                            // The encoder pass draws every recordAble item, whatever its
                            // visibility.
                            if (eglSurfaces.encoding != EGL14.EGL_NO_SURFACE) {
                                glHelper?.render(eglSurfaces.encoding, CalculatedEncodingParams.getCurrentEncodingParams()) {
                                    renderItems.forEach { if (it.value.recordAble) {
                                        it.value.render(
                                        RotationManager.getScreenOrientation(),
                                        shaderFactory,
                                        viewProjectionMatrix)}}
                                }
                            }
                            // Holds the loop to at most about 30 passes per second. An interrupt
                            // here is caught by the frame's own catch, which resets GL state and
                            // lets the loop go on.
                            sleep(33)
                        } catch (e: Exception) {
                            LogUtil.e("exception in TextureFactoryDelegate.updateTextures() -- maybe context invalidated", e)
                            // the GL context may have been invalidated: drop all GL state
                            glHelper?.onContextDestroyed()
                            eglSurfaces.onContextDestroyed()
                            shaderFactory.onContextDestroyed()
                            textureFactory.onContextDestroyed()
                            return@render
                        }
                    }
                }
            }
            catch (e: InterruptedException) {
                // Returning here still runs the finally block.
                return
            }
            catch (e: Exception) {
                LogUtil.e("[Renderer] exception in RenderThread()", e)
            }
            finally {
                LogUtil.d("[Renderer] RenderThread finally")
                loop = false
                glHelper?.release {
                    eglSurfaces.screen.takeIf { it != EGL14.EGL_NO_SURFACE }?.let { destroyWindowSurface(it) }
                    eglSurfaces.encoding.takeIf { it != EGL14.EGL_NO_SURFACE }?.let { destroyWindowSurface(it) }
                    eglSurfaces.onContextDestroyed()
                    // Cleared inside the release action; release keeps working on its own
                    // receiver, so the teardown still completes.
                    this@RenderThread.glHelper = null
                }
            }
        }
    }

    override fun start() {
        // A Thread can be started only once, so after stop this renderer cannot run again.
        if (!(thread.isAlive || thread.isInterrupted || thread.state == Thread.State.TERMINATED)) {
            try {
                status = Status.Invoked
                thread.start()
            } catch (e: Exception) {
                LogUtil.d("renderer start error cause:" + e)
            }
        }
    }

    /**
     * Blocks the caller until the loop finishes its current pass and the finally block has
     * released EGL.
     */
    override fun stop() {
        LogUtil.d("renderer stop")
        loop = false
        status = Status.Joining
        thread.join()
        status = Status.Stopped
    }


    /**
     * Keyed by id; the shown code touches it only from queued runnables and the loop, all on the
     * render thread.
     */
    private val renderItems = TreeMap<Int, Billboard>()
    override val textureFactory = TextureFactory()
    private val shaderFactory = ShaderFactory()
    private var glHelper: GLHelper? = null

    /**
     * An existing id keeps its Billboard and gets the new texture with the initializer applied
     * again. texture must be a Texture, or the cast throws on the render thread and reaches the
     * outer catch.
     */
    override fun generateRenderItem(id: Int, texture: ITexture, initializer: IRenderItem.() -> Unit) {

        queueEvent {
            val renderItem = renderItems[id]

            if (renderItem != null) {
                renderItem.texture = texture as Texture
                renderItem.apply(initializer)
                LogUtil.d("[TRANSACTION] RENDERER.resetRenderItem($id)")
            } else {
                Billboard(id).also { item ->
                    renderItems[id] = item
                    item.texture = texture as Texture
                    item.apply(initializer)
                }
                LogUtil.d("[TRANSACTION] RENDERER.generateRenderItem($id)")
            }
        }
    }

    /**
     * The callback runs on the render thread on the next pass, and never if no item has that id.
     */
    override fun getRenderItem(id: Int, callback: (IRenderItem) -> Unit) {
        queueEvent {
            renderItems[id]?.apply(callback)
        }
    }

    /**
     * Items that are not Billboard are ignored; otherwise the item is released and its entry under
     * item.key removed.
     */
    override fun deleteRenderItem(item: IRenderItem) {
        queueEvent {
            if (item is Billboard) {
                item.release()
                renderItems.remove(item.key)
                LogUtil.d("[TRANSACTION] RENDERER.deleteRenderItem(${item.key})")
            }
        }
    }
}
