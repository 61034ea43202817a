/*
 * Bridges Flutter method and event channels to a CameraX pipeline that feeds camera frames to a
 * segmentation processor drawing onto a Flutter texture. "start" or "cameraSwitch" builds the
 * provider, texture, processor and analysis use case, and "torch", "capture" and "stop" act on the
 * fields these set. The analyzer keeps the newest frame so "capture" can segment it once more and
 * send output through the sink stored by onListen. "request" replies only when the activity's
 * permission callback arrives.
 */
package com.talvodor.segmentation.human_segmentation

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.common.MlKitException
import com.talvodor.segmentation.human_segmentation.BitmapUtils.getBitmap
import com.talvodor.segmentation.person_segmenetation.SegmenterProcessor
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import io.flutter.view.TextureRegistry.SurfaceTextureEntry
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor

/**
 * The activity is cast to LifecycleOwner when binding the camera, so it must implement that
 * interface.
 */
class HumanSegmentationHandler(
    private val activity: Activity,
    private val textureRegistry: TextureRegistry
   ): MethodCallHandler  , StreamHandler, PluginRegistry.RequestPermissionsResultListener {


    /**
     * Passed to the processor on capture, so it is null there when no Dart listener is attached.
     */
    private var sink: EventSink? = null

    private var cameraProvider: ProcessCameraProvider? = null

    private var camera: Camera? = null

    private var imageProcessor: SegmenterProcessor? = null

    /**
     * The processor renders into this texture, and start and switch return its id to Dart.
     */
    private var textureEntry:  SurfaceTextureEntry? = null

    /**
     * Written on every analyzed frame and never cleared, so capture uses the most recent frame
     * seen.
     */
    private var lastBitmap:  Bitmap? = null


    /**
     * Each handled branch answers the result itself. Start and switch answer only after the
     * provider future completes.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {


        when (call.method) {
            "state" -> stateNative(result)

            "request" -> requestNative(result)

            "start" -> startNative(call, result)

            "cameraSwitch" -> cameraSwitchNative(call, result)

            "torch" -> torchNative(call, result)

            "capture" -> captureNative(result)

            "analyze" -> analyzeNative(call, result)

            "stop" -> stopNative(result)

            else -> result.notImplemented()
        }

    }


    override fun onListen(args: Any?, eventSink: EventSink?) {
        sink = eventSink
    }

    override fun onCancel(args: Any?) {
        sink = null
    }

    /**
     * With no pending request this returns false, leaving the callback to other listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        return listener?.onRequestPermissionsResult(requestCode,permissions,grantResults)?:false
    }


    /**
     * INSTANCE IMPLEMENTATIONS
     */
    private fun stateNative(result: Result){

        // Answers 1 or 0 rather than a boolean, unlike request.
        val state = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

        if(state){
            result.success(1)
        }else{
            result.success(0)
        }

    }

    private fun requestNative(result: Result){

        // Answers only for REQUEST_CODE. It reports true when the first grant entry is granted and
        // false when the array is empty, then removes itself so a later callback cannot answer
        // again.
        listener = PluginRegistry.RequestPermissionsResultListener { requestCode, permissions, grantResults ->
            if(requestCode == REQUEST_CODE){
                result.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                listener = null
                return@RequestPermissionsResultListener true;
            }
            return@RequestPermissionsResultListener false;
        }


        val perms = arrayOf(Manifest.permission.CAMERA);

        ActivityCompat.requestPermissions(activity, perms, REQUEST_CODE);
    }

    /**
     * Teardown runs at once, while the rebuild and the reply wait on the main executor for the
     * provider future.
     */
    private fun startNative(call: MethodCall,result: Result){
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

        val executor: Executor = ContextCompat.getMainExecutor(activity)

        // Any earlier processor is stopped, its use case unbound and its texture released before a
        // new one is created.
        imageProcessor?.stop()
        cameraProvider?.unbindAll()
        textureEntry?.release()

        cameraProviderFuture.addListener(
            {
                cameraProvider = cameraProviderFuture.get()
                textureEntry = textureRegistry.createSurfaceTexture()
                val textureId = textureEntry!!.id()
                imageProcessor = SegmenterProcessor(activity,textureEntry!!);
                val analysisUseCase = ImageAnalysis.Builder()
                .setBackpressureStrategy(STRATEGY_KEEP_ONLY_LATEST).build()
                // The analyzer runs on the main thread, and STRATEGY_KEEP_ONLY_LATEST drops frames
                // that arrive while one is being handled. Only MlKitException is caught, so other
                // exceptions escape.
                analysisUseCase.setAnalyzer(executor) { image ->
                    try {
                        lastBitmap = getBitmap(image)
                        imageProcessor!!.processImageProxy(image);
                    } catch (e: MlKitException) {
                        Log.e("Analysis", "Failed to process image. Error: " + e.localizedMessage);
                    }
                }

                // Arguments is compared with Int 0, so only an integer 0 picks the front camera.
                // 1, null or any other value picks the back camera.
                val cameraSelector:CameraSelector = when(call.arguments != 0){
                    true -> CameraSelector.DEFAULT_BACK_CAMERA
                    false -> CameraSelector.DEFAULT_FRONT_CAMERA
                }

                camera = cameraProvider!!.bindToLifecycle(activity as LifecycleOwner,cameraSelector, analysisUseCase)

                val size = analysisUseCase.attachedSurfaceResolution!!

                // Width and height are swapped when the sensor is rotated 90 or 270 degrees. For
                // example, 640x480 at rotation 90 is reported as width 480, height 640, while
                // rotation 0 keeps 640x480.
                val isLandscape: Boolean = (this.camera!!.cameraInfo.sensorRotationDegrees % 180 == 0)

                result.success(
                    mapOf(
                        "textureId" to  textureId,
                        "size" to  when(isLandscape){
                            true -> mapOf("width" to  size.width.toDouble(),"height" to  size.height.toDouble())
                            false -> mapOf("width" to  size.height.toDouble(),"height" to  size.width.toDouble())
                        }
                    )
                )


            },
            executor
        )



    }

    /**
     * Repeats start's rebuild but needs a texture from an earlier start, since textureEntry!!
     * throws when it is null.
     */
    private fun cameraSwitchNative(call: MethodCall,result: Result){
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

        val executor: Executor = ContextCompat.getMainExecutor(activity)

        imageProcessor?.stop()

        cameraProvider?.unbindAll()

        textureEntry!!.release()

        cameraProviderFuture.addListener(
            {
                cameraProvider = cameraProviderFuture.get()
                textureEntry = textureRegistry.createSurfaceTexture()
                val textureId = textureEntry!!.id()
                imageProcessor = SegmenterProcessor(activity,textureEntry!!)
                val analysisUseCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(STRATEGY_KEEP_ONLY_LATEST).build()
                analysisUseCase.setAnalyzer(executor) { image ->
                    try {
                        lastBitmap = getBitmap(image)
                        imageProcessor!!.processImageProxy(image);
                    } catch (e: MlKitException) {
                        Log.e("Analysis", "Failed to process image. Error: " + e.localizedMessage);
                    }
                }

                val cameraSelector:CameraSelector = when(call.arguments != 0){
                    true -> CameraSelector.DEFAULT_BACK_CAMERA
                    false -> CameraSelector.DEFAULT_FRONT_CAMERA
                }

                camera = cameraProvider!!.bindToLifecycle(activity as LifecycleOwner,cameraSelector, analysisUseCase)

                val size = analysisUseCase.attachedSurfaceResolution!!

                val isLandscape: Boolean = (this.camera!!.cameraInfo.sensorRotationDegrees % 180 == 0)

                result.success(
                    mapOf(
                        "textureId" to  textureId,
                        "size" to  when(isLandscape){
                            true -> mapOf("width" to  size.width.toDouble(),"height" to  size.height.toDouble())
                            false -> mapOf("width" to  size.height.toDouble(),"height" to  size.width.toDouble())
                        }
                    )
                )


            },
            executor
        )

    }

    private fun torchNative(call: MethodCall,result: Result){
        // Only an integer argument 1 turns the torch on; any other value turns it off.
        camera!!.cameraControl.enableTorch((call.arguments == 1))
        result.success(null)
    }

    private fun analyzeNative(call: MethodCall,result: Result){
        result.success(null)
    }

    /**
     * Needs a texture from start or switch. imageProcessor and lastBitmap stay set.
     */
    private fun stopNative(result: Result){
        imageProcessor?.stop()
        cameraProvider?.unbindAll()
        textureEntry!!.release()
        camera = null
        textureEntry = null
        cameraProvider = null
        result.success(null)
    }

    /**
     * Stops live analysis and segments the stored frame once with a fresh processor on the same
     * texture. cameraProvider must be set, so this follows start or switch. The texture is kept
     * while camera and provider are cleared.
     */
    private fun captureNative(result: Result){

        cameraProvider!!.unbindAll()

        imageProcessor?.stop()

        imageProcessor = SegmenterProcessor(activity,textureEntry!!,false, false)

        // With no frame yet, or after an MlKitException, the call still replies as completed.
        if(lastBitmap != null){
            try {
                imageProcessor!!.captureBitmap(lastBitmap!!,sink);
            } catch (e: MlKitException) {
                Log.e("Analysis", "Failed to process image. Error: " + e.localizedMessage);
            }
        }


        camera = null;

        cameraProvider = null;


        // Dart must read the key spelled exactly "complted".
        result.success(
            mapOf("complted" to  true )
        )

    }

    /**
     * Repacks a three-plane YUV Image as NV21, compresses it to JPEG at quality 75 and decodes
     * that into a Bitmap.
     */
    private fun toBitmap(image: Image): Bitmap {
        val planes = image.planes
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // The array holds the bytes remaining in all three planes. Each get copies from the
        // buffer's current position, laying the planes end to end as Y, V, U.
        val nv21 = ByteArray(ySize + uSize + vSize)

        // NV21 layout: Y plane followed by V then U
        yBuffer[nv21, 0, ySize]
        vBuffer[nv21, ySize, vSize]
        uBuffer[nv21, ySize + vSize, uSize]

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 75, out)
        val imageBytes = out.toByteArray()

        return  BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    companion object {
        /**
         * The listener checks this code so that it answers only this handler's own request.
         */
        private val REQUEST_CODE: Int = 19930430;
    }


    /**
     * Null means no permission request is pending.
     */
    private var listener: PluginRegistry.RequestPermissionsResultListener? = null;


}
