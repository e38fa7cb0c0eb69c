/*
 * A local HTTP server for tests. Every request to any path is recorded in received and answered
 * with the status and JSON body from the current answer function, which by default returns 200
 * with an empty object. Tests swap answer to imitate a slow or failing API and read received to
 * check what was sent.
 */
package ai.systema

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * An HTTP server on 127.0.0.1 that records each request and answers what [answer] gives.
 */
class TestServer : AutoCloseable {
    class Received(val path: String, val query: String?, val headers: Map<String, String>, val body: String) {
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
    }

    val received = CopyOnWriteArrayList<Received>()

    @Volatile
    var answer: (Received) -> Pair<Int, String> = { 200 to "{}" }

    /**
     * Port 0 lets the system pick a free port; url reads it back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Received(
                exchange.requestURI.path,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                exchange.requestBody.readBytes().decodeToString(),
            )
            // The request is recorded before answer runs, so a test can see it even while answer
            // is still sleeping.
            received.add(request)
            val (status, body) = answer(request)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
