/*
 * Stand-in for the Flutter engine's channel API (not served): the members that the plug-in calls.
 * Calls and events travel in process between the plug-in and whoever plays the Dart side.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/** Carries channel traffic: the plug-in sets handlers by channel name, the Dart side reaches them. */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, Any>()

    internal fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's invokeMethod; a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler?
        handler?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    /** The Dart side's listen on an event channel. */
    fun listen(channel: String, sink: EventChannel.EventSink) =
        (handlers[channel] as EventChannel.StreamHandler?)?.onListen(null, sink)

    /** The Dart side's cancel of its subscription. */
    fun cancel(channel: String) = (handlers[channel] as EventChannel.StreamHandler?)?.onCancel(null)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
        ): Boolean
    }
}
