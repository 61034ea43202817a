/*
 * Runs ML Kit selfie segmentation on frames and turns each mask into a cutout of the person. The
 * constructor chooses stream or single-image mode and optional raw-size masks, and detectInImage
 * starts a run. onSuccess and onCapture both take a finished mask with its frame bitmap. Each one
 * paints the mask as magenta pixels whose alpha follows foreground confidence, then draws the
 * frame over it with SRC_IN so only frame pixels under the mask remain. onSuccess posts the result
 * to a Flutter texture surface, while onCapture encodes it as PNG bytes and sends them through an
 * event sink.
 */
package com.talvodor.segmentation.person_segmenetation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.Surface

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import java.io.ByteArrayOutputStream

class SegmenterProcessor : VisionProcessor<SegmentationMask> {
    private val segmenter: Segmenter
    private val textureEntry: TextureRegistry.SurfaceTextureEntry
    /**
     * Chooses how the mask is scaled onto the canvas in onSuccess and onCapture.
     */
    private var isEnableRawSize: Boolean

    /**
     * Defaults to stream mode with raw-size masks enabled.
     */
    constructor(
        context: Context,
        textureEntry: TextureRegistry.SurfaceTextureEntry,
    ) : this(context, textureEntry, true, true)

    constructor(
        context: Context,
        textureEntry: TextureRegistry.SurfaceTextureEntry,
        isStreamMode: Boolean,
        isEnableRawSize: Boolean,
    ) : super(context) {
        this.textureEntry = textureEntry
        this.isEnableRawSize = isEnableRawSize
        val options = SelfieSegmenterOptions.Builder()
        options.setDetectorMode(if (isStreamMode) SelfieSegmenterOptions.STREAM_MODE else SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
        if (isEnableRawSize) {
            options.enableRawSizeMask()
        }
        val builtOptions = options.build()
        segmenter = Segmentation.getClient(builtOptions)
        Log.d(TAG, "SegmenterProcessor created with option: $builtOptions")
    }

    override fun detectInImage(image: InputImage): Task<SegmentationMask> {
        return segmenter.process(image)
    }

    @SuppressLint("WrongThread")
    override fun onSuccess(
        segmentationMask: SegmentationMask,
        originalCameraImage: Bitmap?,
    ) {
        // Without a frame there is nothing to composite, so it returns before the surface is
        // touched.
        if (originalCameraImage == null) {
            return
        }

        val surfaceTexture = textureEntry.surfaceTexture()
        // Sizes the texture buffer to the frame, so the locked canvas has the frame's dimensions.
        surfaceTexture.setDefaultBufferSize(
            originalCameraImage.width,
            originalCameraImage.height
        )
        val surface = Surface(surfaceTexture)
        val canvas = surface.lockCanvas(null)

        // clear the surface
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        val maskBitmap = Bitmap.createBitmap(
            maskColorsFromByteBuffer(segmentationMask),
            segmentationMask.width,
            segmentationMask.height,
            Bitmap.Config.ARGB_8888
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // SRC_IN keeps source pixels only where the destination already has alpha, scaled by that
        // alpha, so the frame shows through only where the mask was painted.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

        if (maskBitmap != null && !maskBitmap.isRecycled && !originalCameraImage.isRecycled) {
            //1 . draw image , 즉 사람의 라인만 그려준다.
            if (isEnableRawSize) {
                // A raw-size mask can differ from the frame size, so the whole mask is stretched
                // to the frame's bounds before the frame is drawn over it.
                val srcRect = Rect(0, 0, maskBitmap.width, maskBitmap.height)
                val dstRect = RectF(0f, 0f, originalCameraImage.width.toFloat(), originalCameraImage.height.toFloat())
                canvas.drawBitmap(maskBitmap, srcRect, dstRect, null)

            } else {
                // Draws the mask at its own size, which lines up with the frame when the mask
                // matches the input size.
                val dstRect = RectF(0f, 0f, maskBitmap.width.toFloat(), maskBitmap.height.toFloat())
                canvas.drawBitmap(maskBitmap, null, dstRect, null);
            }

            //2. 사람 영역 빼고 나머지는 다 지워준다.
            val dstRect = RectF(0f, 0f, originalCameraImage.width.toFloat(), originalCameraImage.height.toFloat())
            canvas.drawBitmap(originalCameraImage, null, dstRect, paint)

            surface.unlockCanvasAndPost(canvas)
      }
        // Releases the Surface wrapper made for this frame; the SurfaceTexture stays owned by
        // textureEntry.
        surface.release()
    }

    override fun onCapture(
        segmentationMask: SegmentationMask,
        originalCameraImage: Bitmap?,
        eventSink: EventChannel.EventSink?,
    ) {
        if (originalCameraImage == null) {
            return
        }
        // Offscreen target at the mask's dimensions; the cutout is composited into it and then
        // encoded.
        val bitmapMask = Bitmap.createBitmap(
            segmentationMask.width,
            segmentationMask.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmapMask)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        val maskBitmap = Bitmap.createBitmap(
            maskColorsFromByteBuffer(segmentationMask),
            segmentationMask.width,
            segmentationMask.height,
            Bitmap.Config.ARGB_8888
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))

        if (maskBitmap != null && !maskBitmap.isRecycled && !originalCameraImage.isRecycled) {
            //1 . draw image , 즉 사람의 라인만 그려준다.
            if (isEnableRawSize) {
                val srcRect = Rect(0, 0, maskBitmap.width, maskBitmap.height)
                val dstRect = RectF(0f, 0f, originalCameraImage.width.toFloat(), originalCameraImage.height.toFloat())
                canvas.drawBitmap(maskBitmap, srcRect, dstRect, null)

            } else {
                val dstRect = RectF(0f, 0f, maskBitmap.width.toFloat(), maskBitmap.height.toFloat())
                canvas.drawBitmap(maskBitmap, null, dstRect, null);
            }

            //2. 사람 영역 빼고 나머지는 다 지워준다.
            val dstRect = RectF(0f, 0f, originalCameraImage.width.toFloat(), originalCameraImage.height.toFloat())
            canvas.drawBitmap(originalCameraImage, null, dstRect, paint)


            val stream = ByteArrayOutputStream()
            // PNG keeps the alpha channel, so the cleared background stays transparent; the bitmap
            // is recycled once its bytes are copied out.
            bitmapMask.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val bytes = stream.toByteArray()
            bitmapMask.recycle()

            // The "type" key marks this as a capture event for the listener. A null sink means
            // nothing is sent.
            eventSink?.success(
                mapOf(
                    "type" to "capture",
                    "data" to bytes
                )
            )
        }
    }

    private fun maskColorsFromByteBuffer(segmentationMask: SegmentationMask): IntArray {
        // Holds one ARGB int per mask pixel; pixels at or below 0.2 confidence stay 0, which is
        // fully transparent.
        val colors = IntArray(segmentationMask.width * segmentationMask.height)
        val mBuffer = segmentationMask.buffer
        for (i in 0 until segmentationMask.width * segmentationMask.height) {
            // Each relative float read advances the buffer, so pixels are consumed in order, one
            // float apiece.
            val foregroundConfidence = mBuffer.float.toDouble()

            // Above 0.9 the pixel is opaque. Between 0.2 and 0.9 alpha ramps linearly: 0.5 gives
            // 91.45 - 36.6 + 0.5 = 55.35, which is 55; 0.2 gives 0; 0.9 gives 128.
            if (foregroundConfidence > 0.9) {
                colors[i] = Color.argb(255, 255, 0, 255)

            } else if (foregroundConfidence > 0.2) {
                //   화면에서 아주 "뿌~ 연 분홍색" 같다.
                val alpha = (foregroundConfidence * 182.9 - 36.6 + 0.5).toInt() // +.5 for rounding
                colors[i] = Color.argb(alpha, 255, 0, 255)

            }
        }
        return colors
    }


    /**
     * Segmentation failures are dropped without logging, and the texture is not cleared.
     */
    override fun onFailure(e: Exception) {
    }

    companion object {
        /**
         * Log tag used when the constructor reports its built options.
         */
        private const val TAG = "SegmenterProcessor"
    }

}
