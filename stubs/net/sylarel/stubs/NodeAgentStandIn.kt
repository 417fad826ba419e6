// A stand-in for the agent inside a node image, which cannot run on these machines. It keeps what
// is uploaded in memory and says the node is starting for a while after each start or restart.
package net.sylarel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.yaml.snakeyaml.Yaml

/**
 * Stand-in for a node's agent, listening on the host port that publishes the agent's port.
 */
class NodeAgentStandIn(port: Int, private val startSeconds: Long, executor: Executor) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    private val apps = ConcurrentHashMap<String, Map<String, Any>>()
    @Volatile private var startedAt = Instant.now()
    @Volatile private var restarts = 0
    @Volatile private var lastMigrate: Boolean? = null
    @Volatile private var nodeJar: Map<String, Any>? = null

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun details(bytes: ByteArray): Map<String, Any> = mapOf(
        "size" to bytes.size,
        "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            path == "/status" -> {
                val stage = if (Instant.now().isBefore(startedAt.plusSeconds(startSeconds))) "Starting" else "Ready"
                reply(exchange, 200, mapOf(
                    "stage" to stage, "startedAt" to startedAt.toString(), "restarts" to restarts,
                    "migrated" to lastMigrate, "nodeJar" to nodeJar
                ).filterValues { it != null })
            }
            // The restart takes effect whatever the method, as the CLI's request names none.
            path == "/restart" -> {
                lastMigrate = exchange.requestURI.query?.substringAfter("migrate=")?.toBoolean()
                restarts++
                startedAt = Instant.now()
                reply(exchange, 200, "restarting")
            }
            path == "/corda-node" && method == "POST" -> {
                nodeJar = details(exchange.requestBody.readAllBytes())
                reply(exchange, 200, "uploaded")
            }
            path.startsWith("/cordapp/") && method == "POST" -> {
                apps[path.substringAfter("/cordapp/")] = details(exchange.requestBody.readAllBytes())
                reply(exchange, 200, "uploaded")
            }
            path == "/cordapp" && method == "GET" -> reply(exchange, 200, apps.toMap())
            path == "/cordapp" && method == "DELETE" -> {
                apps.clear()
                reply(exchange, 200, "removed")
            }
            else -> reply(exchange, 404, "no such page: $method $path")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = (if (body is String) body else Yaml().dump(body)).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }
}
