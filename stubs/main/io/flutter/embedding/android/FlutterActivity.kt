/*
 * Stand-in for Flutter's activity (not served): an Activity and LifecycleOwner that runs an engine,
 * attaches it to itself, lets the app configure it, and hands permission results to the plug-ins.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    lateinit var flutterEngine: FlutterEngine

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports this activity's lifecycle events to lifecycleRegistry.
        ReportFragment.injectIfNeededIn(this)
        flutterEngine = FlutterEngine(this)
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        flutterEngine.plugins.removeAll()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        flutterEngine.plugins.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
