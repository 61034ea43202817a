/*
 * Connects the Flutter engine to a HumanSegmentationHandler. Attaching to the engine creates both
 * channels and keeps the texture registry. Each activity attach then builds a new handler and
 * registers it as the method handler, the stream handler and a permission-result listener.
 * Detaching undoes all three. onAttachedToEngine must run first, because onAttachedToActivity
 * reads the lateinit textureRegistry. A configuration change goes through the same detach and
 * attach, so it replaces the handler.
 */
package com.talvodor.segmentation.human_segmentation

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/**
 * The plug-in class that the Flutter engine loads: joins a HumanSegmentationHandler for the current
 * activity to the method channel, the event channel and the activity's permission results.
 */
class HumanSegmentationPlugin : FlutterPlugin, ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var textureRegistry: TextureRegistry
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Kept so that detaching can remove this exact instance from the permission listeners.
     */
    private var handler: HumanSegmentationHandler? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        textureRegistry = binding.textureRegistry
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared handlers leave the channels with nothing to call; an incoming method call then
        // finds no handler.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val handler = HumanSegmentationHandler(binding.activity, textureRegistry)
        methodChannel.setMethodCallHandler(handler)
        eventChannel.setStreamHandler(handler)
        binding.addRequestPermissionsResultListener(handler)
        this.handler = handler
        activityBinding = binding
    }

    override fun onDetachedFromActivity() {
        // When no handler is attached, this does nothing.
        handler?.let { activityBinding?.removeRequestPermissionsResultListener(it) }
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        handler = null
        activityBinding = null
    }

    /**
     * Builds a new handler; nothing from the earlier handler is carried over.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    companion object {
        // These names must match the ones the Dart side opens.
        const val METHOD_CHANNEL = "human_segmentation"
        const val EVENT_CHANNEL = "human_segmentation/events"
    }
}
