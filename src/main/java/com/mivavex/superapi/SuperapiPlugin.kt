/*
 * Bridges a Flutter method channel to a native HTTP client: onMethodCall routes each call by name
 * to handlers that configure the network layer, store or clear user and session ids, send requests
 * or cancel them. init can set HOST, which request prefixes to relative URLs. Responses are parsed
 * from JSON into a map for Dart, and failures are reported with string error codes.
 */
package com.mivavex.superapi

import android.app.Application
import android.os.Build
import androidx.annotation.NonNull
import com.ncarzone.network.InitConfig
import com.ncarzone.network.NczNetWork
import com.ncarzone.network.utils.SuperUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONException

class SuperapiPlugin : FlutterPlugin, MethodCallHandler {

    var mApplication: Application? = null
    val METHOD = "method"
    val URL = "url"
    val REQUESTTAG = "requestTag"
    val STATUS = "status"
    val RESULT = "result"
    /**
     * One client per plugin instance, shared by request and cancelRequest, so a tag sent with one
     * can be cancelled through the other.
     */
    var httpRequest: HttpRequest = HttpRequest("SuperapiPlugin")


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mApplication = flutterPluginBinding.applicationContext as Application

        val channel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            "com.mivavex/superapi"
        )
        channel.setMethodCallHandler(this)
    }

    /**
     * Unknown names fall through to notImplemented, which Dart sees as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method == "init") {
            init(call, result)
        } else if (call.method == "initUserInfo") {
            initUserInfo(call, result)
        } else if (call.method == "request") {
            request(call, result)
        } else if (call.method == "cancelRequest") {
            cancelRequest(call, result)
        } else if (call.method == "clearUserInfo") {
            // Clearing sets each id to an empty string rather than null.
            SuperUtils.setUserId("")
            SuperUtils.setStoreId("")
            SuperUtils.setUSessionId("")
            SuperUtils.setSessionId("")
            SuperUtils.setACSessionId("")
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * 初始化
     */
    fun init(call: MethodCall, @NonNull result: Result) {
        val params = call.arguments as HashMap<String, Any?>
        // Missing or null keys become empty strings, so the builder never receives null.
        val host = params.get("host") as String? ?: ""
        val config = InitConfig.Builder()
            .setAppKey(params.get("appKey") as String? ?: "")
            .setSignSecret(params.get("appSecret") as String? ?: "")
            .setAppName(params.get("appName") as String? ?: "")
            .setHost(host)
        val bussinessLine = params.get("bussinessLine") as String?
        if (bussinessLine != null && bussinessLine.length > 0) {
            val interceptor = SuperapiHeaderInterceptor()
            interceptor.bussinessline = bussinessLine
            config.addNetworkInterceptor(interceptor)
        }
        // An empty host leaves HOST unchanged, so relative URLs keep the previous or default base.
        if (host.isNotEmpty()) {
            HOST = host
        }
        NczNetWork.init(
            mApplication,
            config.build()
        )
        result.success(null)
    }

    /**
     * 初始化用户信息
     */
    fun initUserInfo(call: MethodCall, @NonNull result: Result) {
        val params = call.arguments as HashMap<String, Any?>
        // Missing keys pass null to each setter, unlike clearUserInfo, which passes empty strings.
        SuperUtils.setUserId(params.get("userId") as String?)
        SuperUtils.setStoreId(params.get("storeId") as String?)
        SuperUtils.setUSessionId(params.get("uSessionId") as String?)
        SuperUtils.setACSessionId(params.get("ACSessionId") as String?)
        SuperUtils.setSessionId(params.get("sessionId") as String?)
        result.success(null)
    }

    fun request(call: MethodCall, @NonNull result: Result) {
        val params = call.arguments as HashMap<String, Any?>
        // A missing method falls back to 1 and is passed unchanged to HttpRequest.
        val method = params.get(METHOD) as Int? ?: 1
        var url = params.get(URL) as String?
        val requestTag = params.get(REQUESTTAG) as String?
        if (url == null) {
            // Only a null url is rejected; an empty string passes and resolves to HOST itself.
            result.error(ERROR_URL_EMPTY, "Url cannot be empty", "")
            return
        }

        // relative paths are resolved against the configured host
        if (!url.startsWith("http")) {
            url = HOST + url
        }

        // Removing the control keys changes the argument map itself, so only the remaining entries
        // go out as request parameters.
        params.remove(METHOD)
        params.remove(URL)
        params.remove(REQUESTTAG)

        httpRequest.request(method, url, params as Map<String, Any>, requestTag, object : StringCallback() {

            override fun onFailure(e: Exception?) {
                result.error(ERROR_REUQEST_FAILURE, e?.message ?: "", "")
            }

            override fun onResponse(status: Int, response: String?) {
                try {
                    // A null body is passed as an empty string; any JSONException is reported with
                    // the same code as a network failure.
                    val resultMap = JsonUtil.jsonToMap(response ?: "")
                    result.success(resultMap)
                } catch (e: JSONException) {
                    result.error(ERROR_REUQEST_FAILURE, e.message ?: "", "")
                }
            }
        })
    }

    fun cancelRequest(call: MethodCall, @NonNull result: Result) {
        // Without arguments, the no-argument cancleReqest overload is used; otherwise the given
        // tag is used, which may be null.
        val params = call.arguments as HashMap<String, Any?>?
        if (params != null) {
            val requestTag = params.get(REQUESTTAG) as String?
            httpRequest.cancleReqest(requestTag)
        } else {
            httpRequest.cancleReqest()
        }
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    /**
     * "0" marks a missing url and "1" a failed request or an unparsable response.
     */
    val ERROR_URL_EMPTY = "0"
    val ERROR_REUQEST_FAILURE = "1"

    companion object {

        /**
         * Registrar-based registration sets mApplication directly, because that is otherwise done
         * in onAttachedToEngine.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "com.mivavex/superapi")
            val plugin = SuperapiPlugin()
            plugin.mApplication = registrar.context().applicationContext as Application
            channel.setMethodCallHandler(plugin)
        }

        /**
         * Kept in the companion, so an init on any instance changes the base URL for all
         * instances.
         */
        @JvmStatic
        var HOST = "https://api.service.example"
    }
}
