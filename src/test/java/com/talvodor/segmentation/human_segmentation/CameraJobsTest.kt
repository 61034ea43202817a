package com.talvodor.segmentation.human_segmentation

import android.graphics.Color
import device.FakeCamera
import io.flutter.embedding.engine.FlutterRenderer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    @Test
    fun startShowsTheCutOutOnTheTexture() {
        val dart = DartSide.start()
        val reply = dart.call("start", 1) as Map<*, *>
        assertEquals(mapOf("width" to 480.0, "height" to 640.0), reply["size"])
        FakeCamera.takeFrame()
        val frame = dart.app.flutterEngine.renderer.textures[reply["textureId"]]!!.frame!!
        assertEquals(480, frame.width)
        assertEquals(Color.alpha(frame.getPixel(240, 320)), 255)
        assertEquals(Color.alpha(frame.getPixel(5, 5)), 0)
    }
}
