/*
 * Builds each pixel from its own luma and the chroma its 2x2 block shares, turns them into RGB,
 * then rotates the whole bitmap. A one-entry cache, keyed on the ImageProxy's identity, skips this
 * work for a repeated frame.
 */
package com.talvodor.segmentation.human_segmentation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object BitmapUtils {
    // The handler keeps each frame as its last bitmap and the processor segments it: one conversion serves both.
    private var lastImage: ImageProxy? = null
    private lateinit var lastBitmap: Bitmap

    /** Converts a YUV_420_888 frame to an ARGB bitmap, turned upright by the frame's rotation. */
    fun getBitmap(image: ImageProxy): Bitmap {
        // Identity, not equality: a new ImageProxy is always converted. lastBitmap is read here
        // only once lastImage has been set, so it is initialized by then.
        if (image === lastImage) return lastBitmap
        val (yPlane, uPlane, vPlane) = image.planes
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xFF
                // U and V have one sample per 2x2 block, hence the halved row and col; subtracting
                // 128 centres them on zero.
                val u = (uPlane.buffer.get(row / 2 * uPlane.rowStride + col / 2 * uPlane.pixelStride).toInt() and 0xFF) - 128
                val v = (vPlane.buffer.get(row / 2 * vPlane.rowStride + col / 2 * vPlane.pixelStride).toInt() and 0xFF) - 128
                // Full-range BT.601, clamped: y=200 and v=100 give red 200+140.2=340, which is
                // coerced to 255.
                pixels[row * width + col] = Color.rgb(
                    (y + 1.402f * v).toInt().coerceIn(0, 255),
                    (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
                    (y + 1.772f * u).toInt().coerceIn(0, 255),
                )
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        // With rotationDegrees 90, a 640x480 frame comes out 480x640.
        lastBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        lastImage = image
        return lastBitmap
    }
}
