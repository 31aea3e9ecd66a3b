// Stand-in for the app's notification server: keeps the bodies of the token requests POSTed to
// the url's path, and answers each with 200.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class NotificationServer(url: String) : AutoCloseable {
    val received = CopyOnWriteArrayList<String>()
    private val uri = URI.create(url)
    private val server = HttpServer.create(InetSocketAddress(uri.host, uri.port), 0).apply {
        createContext(uri.path) { exchange ->
            received += exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    override fun close() = server.stop(0)
}
