/*
 * Runs every method call in turn, as a Dart app would, and prints each reply. It uses the picture
 * named by the system property "picture" when that file decodes, and the default scene otherwise.
 * The last texture frame and the captured PNG are saved under target.
 */
package com.talvodor.segmentation.human_segmentation

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import device.FakeCamera
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The example: a Flutter app's Dart side, through every call (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() {
        val picture = System.getProperty("picture")?.let { BitmapFactory.decodeFile(it) }
        val dart = DartSide.start(picture ?: DartSide.scene())
        dart.listen()
        fun call(method: String, arguments: Any? = null) = dart.call(method, arguments).also { println("$method($arguments) -> $it") }

        call("state")
        // The request gets no reply until the permission result arrives, so this call waits about
        // 5 s and prints "no reply".
        call("request")
        // The user allows the camera in the permission dialog.
        shadowOf(dart.app).grantPermissions(Manifest.permission.CAMERA)
        // This request code is the one that PluginTest shows the handler accepts.
        dart.app.onRequestPermissionsResult(19930430, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        println("request answered -> ${dart.reply}")
        call("state")
        call("start", 1)
        FakeCamera.takeFrame()
        call("torch", 1)
        val switched = call("cameraSwitch", 0) as Map<*, *>
        FakeCamera.takeFrame()
        // The texture is looked up before stop, because stop removes it from the map.
        val texture = dart.app.flutterEngine.renderer.textures[switched["textureId"]]!!
        call("capture")
        call("analyze")
        // zoom has no handler case and answers notImplemented.
        call("zoom")
        call("stop")

        texture.frame!!.compress(Bitmap.CompressFormat.PNG, 100, File("target/texture.png").outputStream())
        for (event in dart.events) {
            val data = (event as Map<*, *>)["data"] as ByteArray
            println("event: type=${event["type"]}, ${data.size} PNG bytes")
            // Each event overwrites the same file, so the last capture is what remains.
            File("target/capture.png").writeBytes(data)
        }
    }
}
