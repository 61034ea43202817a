/*
 * Stand-in for ML Kit's selfie segmentation model (not served). It computes a real mask from the
 * image's pixels: a pixel's foreground confidence is how far its colour lies from the colour of the
 * image's top-left pixel (the largest channel difference), scaled to 0..1.
 */
package com.google.mlkit.vision.segmentation

import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object Segmentation {
    fun getClient(options: SelfieSegmenterOptions) = Segmenter(options)
}

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter(private val options: SelfieSegmenterOptions) {
    /** Takes a bitmap image; the mask is the model's size with the raw-size option, else the image's. */
    fun process(image: InputImage): Task<SegmentationMask> {
        val bitmap = image.bitmapInternal!!
        val width = if (options.isRawSizeMaskEnabled) MODEL_SIZE else bitmap.width
        val height = if (options.isRawSizeMaskEnabled) MODEL_SIZE else bitmap.height
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val background = pixels[0]
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * bitmap.height / height * bitmap.width + x * bitmap.width / width]
                val distance = maxOf(
                    abs(Color.red(pixel) - Color.red(background)),
                    abs(Color.green(pixel) - Color.green(background)),
                    abs(Color.blue(pixel) - Color.blue(background)),
                )
                buffer.putFloat(distance / 255f)
            }
        }
        buffer.rewind()
        return Tasks.forResult(SegmentationMask(buffer, width, height))
    }

    companion object {
        private const val MODEL_SIZE = 256
    }
}
