/*
 * Drives the plug-in end to end through DartSide, with FakeCamera in place of the cameras and
 * texture surfaces. Native graphics mode gives bitmaps real pixels to check. Each test gets a new
 * app from the field initializer.
 */
package com.talvodor.segmentation.human_segmentation

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.talvodor.segmentation.human_segmentation.DartSide.Companion.assertFigure
import device.FakeCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    /**
     * DartSide.start installs the fake cameras and the default scene.
     */
    private val dart = DartSide.start()
    private val textures = dart.app.flutterEngine.renderer.textures

    @Test
    fun startShowsTheCutOutOnTheTexture() {
        val reply = dart.call("start", 1) as Map<*, *>
        // The 640x480 sensor frame, rotated by 90, gives this size.
        assertEquals(mapOf("width" to 480.0, "height" to 640.0), reply["size"])
        FakeCamera.takeFrame()
        // Argument 1 selects camera "0", the back camera that FakeCamera.install adds.
        assertEquals("0", FakeCamera.cameraId)
        val frame = textures[reply["textureId"]]!!.frame!!
        // The figure spans x 15..45 of 60 and y 20..60 of 80, which becomes 120..360 and 160..480
        // at 480x640, so the centre lies inside it. The white corner matches the top-left pixel,
        // so its confidence is 0 and it comes out fully transparent.
        assertFigure(frame.getPixel(240, 320))
        assertEquals(0, Color.alpha(frame.getPixel(5, 5)))

        val again = (dart.call("start", 1) as Map<*, *>)["textureId"]
        FakeCamera.takeFrame()
        // A second start must release the first texture, leaving only the new id.
        assertEquals(setOf(again), textures.keys)
    }

    @Test
    fun cameraSwitchBindsTheFrontCameraOnANewTexture() {
        val old = (dart.call("start", 1) as Map<*, *>)["textureId"]
        val new = (dart.call("cameraSwitch", 0) as Map<*, *>)["textureId"]
        FakeCamera.takeFrame()
        assertEquals("1", FakeCamera.cameraId)
        assertEquals(setOf(new), textures.keys)
        assertTrue(old != new)
    }

    @Test
    fun torchFollowsTheArgument() {
        dart.call("start", 1)
        // Binding to the same lifecycle gives a Camera whose torch state can be read.
        val camera = ProcessCameraProvider.getInstance(dart.app).get()
            .bindToLifecycle(dart.app, CameraSelector.DEFAULT_BACK_CAMERA)
        assertNull(dart.call("torch", 1))
        // The torch state changes on CameraX's threads, so the test waits for it.
        assertTrue(FakeCamera.await { camera.cameraInfo.torchState.value == TorchState.ON })
        assertNull(dart.call("torch", 0))
        assertTrue(FakeCamera.await { camera.cameraInfo.torchState.value == TorchState.OFF })
    }

    @Test
    fun captureSendsTheCutOutAsPngToTheListener() {
        dart.listen()
        dart.call("start", 1)
        FakeCamera.takeFrame()
        assertEquals(mapOf("complted" to true), dart.call("capture"))
        val event = dart.events.single() as Map<*, *>
        assertEquals("capture", event["type"])
        val png = event["data"] as ByteArray
        val cutOut = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertFigure(cutOut.getPixel(240, 320))
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)))
        // The grey band covers rows 560..640. Grey 136 lies 119 from white, which gives confidence
        // about 0.47 and so a partial alpha.
        assertTrue(Color.alpha(cutOut.getPixel(240, 600)) in 1..254)

        dart.cancel()
        dart.call("start", 1)
        FakeCamera.takeFrame()
        assertEquals(mapOf("complted" to true), dart.call("capture"))
        // After cancel, a capture still replies but sends no event.
        assertEquals(1, dart.events.size)
    }

    @Test
    fun stopReleasesTheTexture() {
        dart.call("start", 1)
        assertNull(dart.call("stop"))
        assertTrue(textures.isEmpty())
    }
}
