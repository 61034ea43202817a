/*
 * Stand-in for the Flutter engine's plug-in API (not served): the plug-in interfaces, their bindings,
 * and the registry that attaches plug-ins to the engine and to the activity.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val textureRegistry: TextureRegistry,
    )
}

class PluginRegistry(private val engineBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins += plugin
        plugin.onAttachedToEngine(engineBinding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    fun detachFromActivity() {
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        activityBinding = null
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(engineBinding) }
        plugins.clear()
    }

    /** Offers the activity's permission result to the listeners until one takes it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        activityBinding?.listeners?.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) } ?: false
}
