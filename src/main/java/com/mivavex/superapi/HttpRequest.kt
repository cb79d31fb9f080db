/*
 * Builds OkHttp requests from a URL and a parameter map and queues them on NczNetWork.client with
 * the caller's StringCallback. Each request carries two tags, this instance and the optional
 * requestTag string; cancleReqest cancels queued or running calls whose instance tag is identical
 * to this one and whose string tag matches.
 */
package com.mivavex.superapi

import com.ncarzone.network.NczNetWork
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends the requests named [name] through NczNetWork's client: method 0 GET, others POST JSON. */
class HttpRequest(val name: String) {

    fun request(method: Int, url: String, params: Map<String, Any>, requestTag: String?, callback: StringCallback) {
        val builder = Request.Builder().tag(HttpRequest::class.java, this).tag(String::class.java, requestTag)
        if (method == 0) {
            // Values become text, so page 2 is sent as page=2; toHttpUrl throws
            // IllegalArgumentException for a URL it cannot parse.
            builder.url(url.toHttpUrl().newBuilder().apply { params.forEach { addQueryParameter(it.key, "${it.value}") } }.build())
        } else {
            builder.url(url).post(JSONObject(params).toString().toRequestBody("application/json".toMediaType()))
        }
        NczNetWork.client.newCall(builder.build()).enqueue(callback)
    }

    /** Cancels this HttpRequest's calls with requestTag, or all when it is null. */
    fun cancleReqest(requestTag: String? = null) {
        for (call in NczNetWork.client.dispatcher.run { queuedCalls() + runningCalls() }) {
            val request = call.request()
            if (request.tag(HttpRequest::class.java) === this && (requestTag == null || request.tag(String::class.java) == requestTag)) call.cancel()
        }
    }
}
