/*
 * Stand-in for the Flutter engine (not served): its messenger, its renderer and its plug-ins.
 * The renderer keeps, for each texture, the last frame posted on a Surface over it.
 */
package io.flutter.embedding.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val renderer = FlutterRenderer()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context, dartExecutor, renderer))
}

class FlutterRenderer : TextureRegistry {
    /** The textures handed out and not released, by id. */
    val textures = mutableMapOf<Long, Texture>()
    private var nextId = 0L

    /** A texture; what a Surface on it posts becomes its [frame]. */
    class Texture : SurfaceTexture(false) {
        var width = 0
        var height = 0
        var frame: Bitmap? = null

        override fun setDefaultBufferSize(width: Int, height: Int) {
            super.setDefaultBufferSize(width, height)
            this.width = width
            this.height = height
        }
    }

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = Texture()
        textures[id] = texture
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture(): SurfaceTexture = texture
            override fun release() {
                textures.remove(id)
                texture.release()
            }
        }
    }
}
