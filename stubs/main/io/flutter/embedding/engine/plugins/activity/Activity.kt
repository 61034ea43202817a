/* Stand-in for the Flutter engine's activity plug-in API (not served). */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * This stub holds only the activity and the permission-result listeners. Flutter's binding also
 * gives the lifecycle and takes activity-result and new-intent listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    internal val listeners = mutableListOf<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        listeners += listener
    }

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        listeners -= listener
    }
}
