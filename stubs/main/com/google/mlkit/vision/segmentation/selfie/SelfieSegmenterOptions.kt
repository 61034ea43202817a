/* Stand-in for ML Kit's selfie segmenter options (not served). */
package com.google.mlkit.vision.segmentation.selfie

data class SelfieSegmenterOptions(val detectorMode: Int, val isRawSizeMaskEnabled: Boolean) {
    class Builder {
        /**
         * The mode is stored, but this stub's Segmenter never reads it. Stream mode therefore
         * gives none of the smoothing over successive frames that ML Kit applies; every image is
         * segmented alone.
         */
        private var detectorMode = STREAM_MODE
        private var rawSizeMask = false

        fun setDetectorMode(mode: Int) = apply { detectorMode = mode }
        fun enableRawSizeMask() = apply { rawSizeMask = true }
        fun build() = SelfieSegmenterOptions(detectorMode, rawSizeMask)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
