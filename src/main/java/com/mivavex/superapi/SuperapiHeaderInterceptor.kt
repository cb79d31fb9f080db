/*
 * Adds a business-line header to every outgoing request, using a field that callers set before the
 * interceptor is installed.
 */
package com.mivavex.superapi

import okhttp3.Interceptor
import okhttp3.Response

class SuperapiHeaderInterceptor : Interceptor {
    private val BUSSINESSLINE = "business-line"
    var bussinessline: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
            .addHeader(BUSSINESSLINE, bussinessline ?: "")
            .build()
        return chain.proceed(newRequest)
    }
}
