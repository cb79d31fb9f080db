/*
 * Adapts OkHttp's Callback to two abstract methods run on the main looper: network failures and
 * failures while reading the body both reach onFailure(Exception), while any HTTP status, error
 * codes included, reaches onResponse with the code and body text.
 */
package com.mivavex.superapi

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/** Hands OkHttp's outcome on the main thread, where Flutter's results must be answered. */
abstract class StringCallback : Callback {

    private val mainHandler = Handler(Looper.getMainLooper())

    abstract fun onFailure(e: Exception?)

    abstract fun onResponse(status: Int, response: String?)

    override fun onFailure(call: Call, e: IOException) {
        mainHandler.post { onFailure(e) }
    }

    override fun onResponse(call: Call, response: Response) {
        val body = try {
            response.use { it.body?.string() }
        } catch (e: IOException) {
            return onFailure(call, e)
        }
        mainHandler.post { onResponse(response.code, body) }
    }
}
