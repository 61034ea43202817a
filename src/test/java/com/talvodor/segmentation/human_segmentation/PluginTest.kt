/*
 * Covers the permission state and request calls, analyze and unknown methods, and detaching when
 * the activity is destroyed. Each test starts its own app without the camera permission.
 */
package com.talvodor.segmentation.human_segmentation

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.talvodor.segmentation.human_segmentation.DartSide.Companion.NOT_IMPLEMENTED
import com.talvodor.segmentation.human_segmentation.DartSide.Companion.NO_REPLY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val dart = DartSide.start()
    private val camera = arrayOf(Manifest.permission.CAMERA)

    @Test
    fun stateFollowsTheCameraPermission() {
        // 0 without the camera permission, 1 with it.
        assertEquals(0, dart.call("state"))
        shadowOf(dart.app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(1, dart.call("state"))
    }

    @Test
    fun requestRepliesWithThePermissionResult() {
        // Each case in an activity of its own, as one activity takes one request at a time.
        for ((grants, granted) in listOf(intArrayOf(PERMISSION_GRANTED) to true, intArrayOf(PERMISSION_DENIED) to false, intArrayOf() to false)) {
            val dart = DartSide.open()
            // request replies only when the result arrives, so this call times out after about 5
            // s.
            assertEquals(NO_REPLY, dart.call("request"))
            assertEquals(camera.toList(), shadowOf(dart.app).lastRequestedPermission.requestedPermissions.toList())
            // A result with another request code is not taken and leaves the pending reply
            // untouched.
            assertFalse(dart.app.flutterEngine.plugins.onRequestPermissionsResult(1, camera, intArrayOf(PERMISSION_GRANTED)))
            assertEquals(NO_REPLY, dart.reply)
            dart.app.onRequestPermissionsResult(19930430, camera, grants)
            assertEquals(granted, dart.reply)
        }
    }

    @Test
    fun analyzeRepliesNullAndOtherMethodsAreNotImplemented() {
        // analyze answers null, while zoom has no case and answers notImplemented.
        assertNull(dart.call("analyze"))
        assertEquals(NOT_IMPLEMENTED, dart.call("zoom"))
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        // Destroying the activity detaches the plug-in and removes it from the engine. The handler
        // is then gone from the channel and from the permission listeners.
        dart.controller.pause().stop().destroy()
        assertEquals(NOT_IMPLEMENTED, dart.call("state"))
        assertFalse(dart.app.flutterEngine.plugins.onRequestPermissionsResult(19930430, camera, intArrayOf()))
    }
}
