// Replacement for the network library's NczNetWork: the app's one HTTP client.
package com.ncarzone.network

import android.app.Application
import com.ncarzone.network.utils.SuperUtils
import okhttp3.OkHttpClient

object NczNetWork {
    private val base = OkHttpClient()
    var client = base // each init builds on base, so all share one dispatcher

    fun init(application: Application?, config: InitConfig) {
        val builder = base.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder().header("app-key", config.appKey).header("app-name", config.appName)
            SuperUtils.ids.forEach { (name, id) -> if (!id.isNullOrEmpty()) request.header(name, id) }
            chain.proceed(request.build())
        }
        config.networkInterceptors.forEach { builder.addNetworkInterceptor(it) }
        client = builder.build()
    }
}
