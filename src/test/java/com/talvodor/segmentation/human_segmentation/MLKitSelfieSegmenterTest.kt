/*
 * Checks that MLKitSelfieSegmenter takes one request at a time. process returns true when it
 * accepts a request and false while one is still pending. It takes requests again once the main
 * looper has delivered the result.
 */
package com.talvodor.segmentation.human_segmentation

import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.SegmentationMask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MLKitSelfieSegmenterTest {
    @Test
    fun processRefusesWhileARequestIsInFlight() {
        // Called for its setup only: this installs FakeCamera, which initializes ML Kit's context.
        DartSide.start()
        val segmenter = MLKitSelfieSegmenter()
        val image = InputImage.fromBitmap(DartSide.scene(), 0)
        val masks = mutableListOf<SegmentationMask>()
        assertTrue(segmenter.process(image, { masks += it }, { throw it }))
        assertFalse(segmenter.process(image, { masks += it }, { throw it }))
        shadowOf(Looper.getMainLooper()).idle()
        // 256 rather than the image's 60 means the mask comes back at the raw model size.
        assertEquals(256, masks.single().width)
        assertTrue(segmenter.process(image, { masks += it }, { throw it }))
    }
}
