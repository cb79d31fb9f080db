// Stand-in for the API server: echoes each request as JSON.
package com.mivavex.superapi

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class ApiServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val host = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") {
            val reply = JSONObject().put("method", it.requestMethod).put("path", it.requestURI.path).put("query", it.requestURI.query)
                .put("headers", JSONObject(it.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString() }))
                .put("body", it.requestBody.readBytes().decodeToString()).toString().toByteArray()
            it.sendResponseHeaders(200, reply.size.toLong())
            it.responseBody.use { body -> body.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
