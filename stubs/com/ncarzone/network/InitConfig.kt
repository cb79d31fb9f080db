// Replacement for the network library's InitConfig: what init sets.
package com.ncarzone.network

import okhttp3.Interceptor

class InitConfig {
    var appKey = ""
    var signSecret = ""
    var appName = ""
    var host = ""
    val networkInterceptors = ArrayList<Interceptor>()

    class Builder {
        private val config = InitConfig()
        fun setAppKey(appKey: String) = apply { config.appKey = appKey }
        fun setSignSecret(signSecret: String) = apply { config.signSecret = signSecret }
        fun setAppName(appName: String) = apply { config.appName = appName }
        fun setHost(host: String) = apply { config.host = host }
        fun addNetworkInterceptor(interceptor: Interceptor) = apply { config.networkInterceptors.add(interceptor) }
        fun build() = config
    }
}
