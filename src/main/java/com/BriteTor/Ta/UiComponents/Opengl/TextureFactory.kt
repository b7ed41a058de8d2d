/*
 * Keeps one Texture per integer key in a thread-safe map, created on first request by create.
 * Textures can be released one at a time, all released while staying stored via
 * onContextDestroyed, or released and dropped via release.
 */
package com.BriteTor.Ta.UiComponents.Opengl

class TextureFactory {
    companion object {
        private var defaultTextureInstance: Texture? = null
        internal val defaultTexture: Texture
            get() = defaultTextureInstance ?: run {
                defaultTextureInstance = Texture(0)
                defaultTextureInstance!!
            }
    }

    private val textures = java.util.concurrent.ConcurrentHashMap<Int, Texture>()
    fun get(key: Int): ITexture? = this.textures[key]
    fun create(key: Int): ITexture = this.textures.getOrPut(
        key
    ) { Texture(key) }

    fun release(key: Int) {
        this.textures[key]?.also {
            it.release()
            this.textures.remove(key)
        }
    }

    fun forEach(runner: (t: ITexture) -> Unit) {
        this.textures.entries.forEach { runner(it.value) }
    }

    fun onContextDestroyed() {
        // Every texture is released but its entry stays, so get and forEach still return the same
        // objects under the same keys.
        this.textures.entries.forEach { it.value.release() }
    }

    fun release() {
        this.onContextDestroyed()
        this.textures.clear()
    }
}
