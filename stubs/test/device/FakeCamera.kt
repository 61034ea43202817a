/*
 * Stand-in for the phone's cameras and for the Flutter texture renderer (no device here), as
 * Robolectric shadows (named in robolectric.properties): a back and a front camera that CameraX
 * finds and binds, that see [FakeCamera.picture] and deliver it as YUV_420_888 frames; and Surfaces
 * over the engine's textures that post what is drawn on them to the texture's frame.
 */
package device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import io.flutter.embedding.engine.FlutterRenderer
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.StreamConfigurationMapBuilder

object FakeCamera {
    /** What the cameras see, upright. */
    lateinit var picture: Bitmap

    /** The camera whose capture session is open, and the surfaces that it sends frames to. */
    var cameraId: String? = null
    internal var outputs = emptyList<Surface>()

    /** The host's part: the two cameras, and what an app's merged manifest does for CameraX and ML Kit. */
    fun install(context: Context, picture: Bitmap) {
        this.picture = picture
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(LENS_FACING_BACK))
        manager.addCamera("1", characteristics(LENS_FACING_FRONT))
        ProcessCameraProvider.shutdown()
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        MlKitContext.initializeIfNeeded(context, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
    }

    /** How many frames were closed, as the analyzer does once it is done with one. */
    internal var framesClosed = 0

    /**
     * The bound camera takes one frame; returns once it has been analyzed and closed. After a rebind,
     * CameraX closes the earlier session on its own thread, so each newer session gets the frame too.
     */
    fun takeFrame() {
        check(await { outputs.isNotEmpty() }) { "no capture session" }
        val closed = framesClosed
        var posted = emptyList<Surface>()
        check(await {
            if (outputs != posted) posted = outputs.onEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
            framesClosed > closed
        }) { "no frame analyzed" }
    }

    /** Runs the main thread's work while CameraX's threads go on, until [done] or about 5 s. */
    fun await(done: () -> Boolean): Boolean {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(LENS_FACING, facing)
        shadow.set(SENSOR_ORIENTATION, SENSOR_ROTATION)
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(FLASH_INFO_AVAILABLE, true)
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        shadow.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(640, 480))
        val streams = StreamConfigurationMapBuilder.newBuilder()
        listOf(0x21, 0x22, 0x23).forEach { streams.addOutputSize(it, Size(640, 480)) }
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        return characteristics
    }

    /** The picture as the sensor sees it, at the frame's size, in three planes (Y, U, V). */
    internal fun planes(width: Int, height: Int): Array<Image.Plane> {
        val turned = Matrix().apply { postRotate(-SENSOR_ROTATION.toFloat()) }
        val sensed = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, turned, true)
        val frame = Bitmap.createScaledBitmap(sensed, width, height, true)
        val y = ByteBuffer.allocate(width * height)
        val u = ByteBuffer.allocate(width * height / 4)
        val v = ByteBuffer.allocate(width * height / 4)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val pixel = frame.getPixel(col, row)
                val luma = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)
                y.put(row * width + col, luma.toInt().toByte())
                if (row % 2 == 0 && col % 2 == 0) {
                    val chroma = row / 2 * width / 2 + col / 2
                    u.put(chroma, ((Color.blue(pixel) - luma) * 0.564f + 128).toInt().toByte())
                    v.put(chroma, ((Color.red(pixel) - luma) * 0.713f + 128).toInt().toByte())
                }
            }
        }
        return arrayOf(plane(y, width), plane(u, width / 2), plane(v, width / 2))
    }

    private fun plane(data: ByteBuffer, rowStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer() = data
    }

    private const val SENSOR_ROTATION = 90
}

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowFakeCameraDevice : ShadowCameraDeviceImpl() {
    @RealObject
    private lateinit var device: CameraDevice

    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        FakeCamera.cameraId = device.id
        FakeCamera.outputs = config.outputConfigurations.mapNotNull { it.surface }
        super.createCaptureSession(config)
    }

    @Implementation
    override fun close() {
        if (FakeCamera.cameraId == device.id) FakeCamera.outputs = emptyList()
        super.close()
    }
}

@Implements(ImageReader::class)
class ShadowFakeImageReader : ShadowImageReader() {
    @Implementation
    override fun nativeReleaseImage(image: Image) {
        super.nativeReleaseImage(image)
        FakeCamera.framesClosed++
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowFakeCameraImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = FakeCamera.planes(getWidth(), getHeight())
}

@Implements(Surface::class)
class ShadowTextureSurface : ShadowSurface() {
    private var frame: Bitmap? = null

    @Implementation
    override fun lockCanvas(inOutDirty: Rect?): Canvas {
        val texture = surfaceTexture as FlutterRenderer.Texture
        return Canvas(Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888).also { frame = it })
    }

    @Implementation
    override fun unlockCanvasAndPost(canvas: Canvas) {
        (surfaceTexture as FlutterRenderer.Texture).frame = frame
    }
}
