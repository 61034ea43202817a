/*
 * Wraps an ML Kit selfie segmenter in stream mode with raw-size masks, and lets only one
 * segmentation run be pending at a time. The client is built once at construction. process starts
 * a run only when no task is outstanding. Each completion listener forwards its result to the
 * caller and then clears the pending task, so the next frame can be accepted.
 */
package com.talvodor.segmentation.human_segmentation

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.SegmentationMask
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

class MLKitSelfieSegmenter {

    private val segmenter: Segmenter

    private var task: Task<SegmentationMask>? = null

    init {
        val options = SelfieSegmenterOptions.Builder()
            // only accept STREAM_MODE or SINGLE_IMAGE_MODE
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .enableRawSizeMask()
            .build()
        segmenter = Segmentation.getClient(options)
    }

    fun process(
        image: InputImage,
        success: OnSuccessListener<SegmentationMask>,
        error: OnFailureListener,
    ): Boolean {
        // Returns false and drops the image while an earlier task has not reported success or
        // failure yet.
        if (task != null) {
            return false
        }

        task = segmenter.process(image)
            .addOnSuccessListener {
                success.onSuccess(it)
                task = null
            }
            .addOnFailureListener {
                error.onFailure(it)
                task = null
            }

        return true
    }

}
