package com.talvodor.segmentation.human_segmentation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import device.FakeCamera
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A Flutter app whose plug-in registrant adds this plug-in. */
class App : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(HumanSegmentationPlugin())
    }
}

/** Plays the plug-in's Dart side: calls the method channel and listens on the event channel. */
class DartSide(val controller: ActivityController<App>) {
    val app: App get() = controller.get()
    private val messenger = app.flutterEngine.dartExecutor
    val events = mutableListOf<Any?>()
    var reply: Any? = NO_REPLY

    fun call(method: String, arguments: Any? = null): Any? {
        reply = NO_REPLY
        messenger.invokeMethod(HumanSegmentationPlugin.METHOD_CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        })
        FakeCamera.await { reply != NO_REPLY }
        return reply
    }

    fun listen() = messenger.listen(HumanSegmentationPlugin.EVENT_CHANNEL) { events += it }

    fun cancel() = messenger.cancel(HumanSegmentationPlugin.EVENT_CHANNEL)

    companion object {
        const val NO_REPLY = "no reply"
        const val NOT_IMPLEMENTED = "notImplemented"
        private const val FIGURE = Color.BLUE

        /** The figure's colour, opaque, give or take the camera's YUV rounding. */
        fun assertFigure(pixel: Int) = assertTrue(
            Integer.toHexString(pixel),
            Color.alpha(pixel) == 255 && Color.blue(pixel) > 245 && Color.red(pixel) + Color.green(pixel) < 10,
        )

        /** A plain white scene, upright: a figure in its middle, a grey band of middling confidence below. */
        fun scene(): Bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawRect(15f, 20f, 45f, 60f, Paint().apply { color = FIGURE })
            Canvas(this).drawRect(0f, 70f, 60f, 80f, Paint().apply { color = Color.GRAY })
        }

        /** Starts the app with the cameras seeing [picture]. */
        fun start(picture: Bitmap = scene()): DartSide {
            FakeCamera.install(RuntimeEnvironment.getApplication(), picture)
            return open()
        }

        /** Opens the app's activity, running its engine with the plug-in added. */
        fun open() = DartSide(Robolectric.buildActivity(App::class.java).create().start().resume())
    }
}
