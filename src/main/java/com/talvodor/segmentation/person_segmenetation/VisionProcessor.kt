package com.talvodor.segmentation.person_segmenetation

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.talvodor.segmentation.human_segmentation.BitmapUtils
import io.flutter.plugin.common.EventChannel

/**
 * Runs a detector on camera frames or on a single bitmap and hands its results to the subclass on
 * the main thread. After stop(), frames are closed unprocessed and late results are dropped.
 */
abstract class VisionProcessor<T>(context: Context) {
    private val executor = ContextCompat.getMainExecutor(context)
    private var isShutdown = false

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(results: T, originalCameraImage: Bitmap?)

    protected abstract fun onCapture(results: T, originalCameraImage: Bitmap?, eventSink: EventChannel.EventSink?)

    protected abstract fun onFailure(e: Exception)

    fun processImageProxy(image: ImageProxy) {
        if (isShutdown) {
            image.close()
            return
        }
        val bitmap = BitmapUtils.getBitmap(image)
        // CameraX sends no next frame until this one is closed.
        detect(bitmap) { onSuccess(it, bitmap) }.addOnCompleteListener(executor) { image.close() }
    }

    fun captureBitmap(bitmap: Bitmap, eventSink: EventChannel.EventSink?) {
        detect(bitmap) { onCapture(it, bitmap, eventSink) }
    }

    private fun detect(bitmap: Bitmap, onResult: (T) -> Unit) = detectInImage(InputImage.fromBitmap(bitmap, 0))
        .addOnSuccessListener(executor) { if (!isShutdown) onResult(it) }
        .addOnFailureListener(executor) { if (!isShutdown) onFailure(it) }

    fun stop() {
        isShutdown = true
    }
}
