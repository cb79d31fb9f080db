// Stand-in for the Flutter engine's method channels: only what SuperapiPlugin calls.
package io.flutter.plugin.common

import android.content.Context

// Keeps each channel's handler, for the host to call.
class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Unlike Flutter, stored directly, bypassing any message codec.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun context(): Context
    }
}
