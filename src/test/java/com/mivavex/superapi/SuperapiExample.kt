/*
 * Drives SuperapiPlugin through its method channel as Dart would: runJobs starts a local echo
 * server, attaches the plug-in to a FlutterEngine and sends each call in a fixed order, waiting in
 * Reply.await for each answer on the main looper. Replies are collected by step name;
 * SuperapiExample prints them and SuperapiPluginTest asserts on them.
 */
package com.mivavex.superapi

import android.os.Looper
import com.ncarzone.network.NczNetWork
import io.flutter.embedding.engine.plugins.*
import io.flutter.plugin.common.*
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Calls the plug-in's channel as Dart's invokeMethod would. */
fun BinaryMessenger.send(method: String, vararg arguments: Pair<String, Any>) = Reply().also {
    // getValue throws if no handler took the channel; calls without arguments carry null, not an
    // empty map.
    handlers.getValue("com.mivavex/superapi").onMethodCall(MethodCall(method, if (arguments.isEmpty()) null else hashMapOf(*arguments)), it)
}

class Reply : MethodChannel.Result {
    var value: Any? = null

    override fun success(result: Any?) {
        check(Looper.getMainLooper().isCurrentThread) // as the engine does
        // Storing null as "null" keeps value == null meaning no answer yet, which await relies on.
        value = result ?: "null"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode: $errorMessage")
    override fun notImplemented() = success("not implemented")

    /** Runs the main looper while a reply may come. */
    fun await() = apply {
        val looper = shadowOf(Looper.getMainLooper())
        // Answers are posted from OkHttp threads, so the loop spins while a call runs or tasks
        // remain, and gives up with value still null when neither holds.
        while (value == null && (NczNetWork.client.dispatcher.runningCallsCount() > 0 || !looper.isIdle)) looper.idle()
    }
}

/** Every job once, as Dart calls them: each step's reply. */
fun runJobs() = ApiServer().use { server ->
    val engine = FlutterEngine() // the engine's part, as Flutter does it
    SuperapiPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine))
    val messenger = engine.dartExecutor
    val replies = LinkedHashMap<String, Any?>()
    // Keyed by name, so repeated request steps need distinct names.
    fun step(method: String, vararg arguments: Pair<String, Any>, name: String = method) {
        replies[name] = messenger.send(method, *arguments).await().value
    }
    step("getPlatformVersion")
    // init and initUserInfo must precede the requests whose headers are checked.
    step("init", "host" to server.host, "appKey" to "k", "appSecret" to "s", "appName" to "n", "bussinessLine" to "b")
    step("initUserInfo", "userId" to "u")
    step("request", "method" to 0, "url" to "/a", "page" to 2, "q" to "x", name = "get")
    step("request", "url" to "${server.host}/b", "requestTag" to "p", "ids" to listOf(1, 2), name = "post")
    step("request", "page" to 1, name = "no url")
    step("clearUserInfo")
    step("request", "method" to 0, "url" to "/a", name = "after clear")
    // Nothing answers on this socket, so the request stays pending until cancelRequest reaches it.
    ServerSocket(0).use {
        val pending = messenger.send("request", "url" to "http://127.0.0.1:${it.localPort}", "requestTag" to "t")
        step("cancelRequest", "requestTag" to "t")
        replies["cancelled"] = pending.await().value
    }
    step("unknown")
    replies
}

@RunWith(RobolectricTestRunner::class)
class SuperapiExample {
    @Test
    fun run() = runJobs().forEach { (step, reply) -> println("$step: ${reply ?: "no reply"}") }
}

@RunWith(RobolectricTestRunner::class)
class SuperapiPluginTest {
    /**
     * JUnit builds an instance per test, so each test reading replies runs the whole sequence.
     */
    private val replies by lazy { runJobs() }

    private fun reply(step: String, key: String) = (replies[step] as Map<*, *>)[key]
    private fun header(step: String, name: String) = (reply(step, "headers") as Map<*, *>)[name]

    @Test
    fun answersThroughChannelAndRegistrar() {
        val registered = BinaryMessenger()
        SuperapiPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = registered
            override fun context() = RuntimeEnvironment.getApplication()
        })
        assertEquals(listOf("Android 15", "not implemented", "Android 15", true),
            listOf(replies["getPlatformVersion"], replies["unknown"], registered.send("getPlatformVersion").value, null !in replies.values))
    }

    @Test
    fun requestsCarryInitAndUserInfo() = assertEquals(listOf("GET", "/a", "q=x&page=2", "b", "k", "u", null),
        listOf(reply("get", "method"), reply("get", "path"), reply("get", "query"),
            header("get", "business-line"), header("get", "app-key"), header("get", "user-id"), header("after clear", "user-id")))

    @Test
    fun requestsPostJsonByDefaultAndAnswerErrors() = assertEquals(listOf("POST", """{"ids":[1,2]}""", "error 0: Url cannot be empty", true),
        listOf(reply("post", "method"), reply("post", "body"), replies["no url"], replies["cancelled"] in setOf("error 1: Canceled", "error 1: Socket closed")))

    @Test(expected = JSONException::class)
    fun jsonToMapConvertsAndRejects() {
        // The JSON null becomes a Kotlin null in the list, not JSONObject.NULL; the next call must
        // throw for the test to pass.
        assertEquals(mapOf("a" to listOf(1, null)), JsonUtil.jsonToMap("""{"a":[1,null]}"""))
        JsonUtil.jsonToMap("not json")
    }
}
