// Stands in for the chat service (outside the app), which the chat SDK asks over HTTP whether a
// widget is available: GET /widgets/{widgetId}/availability → {"online": true|false}, 404 for an
// unknown widget id. Configure the chat with serviceUrl = url.
package stubs.chat

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Serves [widgets] (widget id → online) on 127.0.0.1 at a random port until [stop]. */
class ChatServiceStub(private val widgets: Map<String, Boolean>) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/widgets/") { exchange ->
            val path = exchange.requestURI.path.split('/') // "", "widgets", id, "availability"
            val online = if (path.size == 4 && path[3] == "availability") widgets[path[2]] else null
            val body = (if (online == null) "{\"error\":\"unknown widget\"}" else "{\"online\":$online}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (online == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
