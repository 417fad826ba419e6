// A stand-in for Docker Engine and the node images, which cannot run on these machines. It plays
// the compose file that `network deploy` printed: one network, one running container per service,
// and a node agent on each host port that publishes the agent's port.
@file:Suppress("UNCHECKED_CAST")

package net.sylarel.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import net.sylarel.cli.PortType
import org.yaml.snakeyaml.Yaml

/**
 * Stand-in for Docker Engine: serves the calls that the CLI makes on DOCKER_HOST=tcp://localhost:[port].
 *
 * @param composeFile The compose file that `network deploy` printed.
 * @param requestedPort The port to listen on; 0 takes a free one.
 * @param startSeconds How long each node agent says `Starting` after a start or restart.
 */
class DockerStandIn(composeFile: Path, requestedPort: Int = 0, startSeconds: Long = 5) : AutoCloseable {
    init {
        // Sends each reply at once, rather than holding its body back until the headers are acknowledged.
        System.setProperty("sun.net.httpserver.nodelay", "true")
    }

    private val json = ObjectMapper()
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(requestedPort), 0)
    val port: Int get() = server.address.port

    private class Network(val id: String, val name: String)
    private class Container(
        val id: String, val name: String, val image: String, val networkId: String,
        val labels: Map<String, String>, val ports: List<Pair<Int, Int>>, val agent: NodeAgentStandIn?
    ) {
        val startedAt: Instant = Instant.now()
    }

    private val networks = ConcurrentHashMap<String, Network>()
    private val containers = ConcurrentHashMap<String, Container>()

    init {
        val compose = Files.newBufferedReader(composeFile).use { Yaml().load<Map<String, Any>>(it) }
        val networkName = (compose["networks"] as Map<String, Map<String, String>>).values.first()["name"]!!
        val network = Network(newId(), networkName)
        networks[network.id] = network
        (compose["services"] as Map<String, Map<String, Any>>).values.forEach { service ->
            val ports = (service["ports"] as List<String>? ?: emptyList()).map {
                it.substringBefore(':').toInt() to it.substringAfter(':').toInt()
            }
            val agentPort = ports.firstOrNull { it.second == PortType.AGENT.defaultPort }?.first
            val container = Container(
                newId(), service["container_name"] as String, service["image"] as String, network.id,
                (service["labels"] as Map<String, Any>? ?: emptyMap()).mapValues { it.value.toString() },
                ports, agentPort?.let { NodeAgentStandIn(it, startSeconds, executor) }
            )
            containers[container.id] = container
        }
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("message" to e.toString()))
            }
        }
        server.start()
    }

    private fun newId() = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "")

    private fun handle(exchange: HttpExchange) {
        // The client may put the API version first, as in /v1.41/networks.
        val path = exchange.requestURI.path.replace(Regex("^/v[0-9.]+"), "").trimEnd('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val filters: Map<String, List<String>> =
            query["filters"]?.let { json.readValue(it, Map::class.java) as Map<String, List<String>> }
                ?: emptyMap()
        val parts = path.split('/').drop(1)
        val method = exchange.requestMethod
        when {
            // This stub replies with the JSON string "OK", quotes included, as application/json,
            // whereas Docker Engine answers with plain text OK.
            method == "GET" && path == "/_ping" -> reply(exchange, 200, "OK")
            method == "GET" && path == "/networks" -> reply(exchange, 200, networks.values
                .filter { n -> filters["name"]?.let { n.name in it } ?: true }.map { networkJson(it) })
            parts.size == 2 && parts[0] == "networks" -> {
                val network = networks[parts[1]] ?: networks.values.firstOrNull { it.name == parts[1] }
                when {
                    network == null -> reply(exchange, 404, mapOf("message" to "network ${parts[1]} not found"))
                    // This stub removes the network even while containers are attached, whereas
                    // Docker Engine refuses to remove a network that still has active endpoints.
                    method == "DELETE" -> {
                        networks.remove(network.id)
                        reply(exchange, 204, null)
                    }
                    else -> reply(exchange, 200, networkJson(network))
                }
            }
            // Only the name and id filters apply here, and a name must match exactly, whereas
            // Docker Engine also matches part of a name and honours other filters.
            method == "GET" && path == "/containers/json" -> reply(exchange, 200, containers.values
                .filter { c -> filters["name"]?.let { c.name in it } ?: true }
                .filter { c -> filters["id"]?.let { ids -> ids.any { c.id.startsWith(it) } } ?: true }
                .map { containerJson(it) })
            parts.size >= 2 && parts[0] == "containers" -> {
                // Lookup here is by full id or exact name only, whereas Docker Engine also accepts
                // a unique id prefix.
                val container = containers[parts[1]] ?: containers.values.firstOrNull { it.name == parts[1] }
                when {
                    container == null -> reply(exchange, 404, mapOf("message" to "No such container: ${parts[1]}"))
                    // This stub removes a running container without force, whereas Docker Engine
                    // answers with a conflict unless force is set.
                    method == "DELETE" -> {
                        containers.remove(container.id)
                        container.agent?.close()
                        reply(exchange, 204, null)
                    }
                    parts.getOrNull(2) == "json" -> reply(exchange, 200, mapOf(
                        "Id" to container.id,
                        "Name" to "/${container.name}",
                        "Config" to mapOf("Image" to container.image, "Labels" to container.labels),
                        "State" to mapOf("Status" to "running", "Running" to true, "StartedAt" to container.startedAt.toString())
                    ))
                    // Query parameters such as follow, tail and timestamps are ignored here. The
                    // line always carries its timestamp, whereas Docker Engine honours those
                    // parameters.
                    parts.getOrNull(2) == "logs" -> logs(exchange, container)
                    else -> reply(exchange, 404, mapOf("message" to "page not found"))
                }
            }
            else -> reply(exchange, 404, mapOf("message" to "page not found"))
        }
    }

    private fun networkJson(network: Network) = mapOf(
        "Name" to network.name,
        "Id" to network.id,
        "Driver" to "bridge",
        "Containers" to containers.values.filter { it.networkId == network.id }.associate { it.id to mapOf("Name" to it.name) }
    )

    private fun containerJson(container: Container) = mapOf(
        "Id" to container.id,
        "Names" to listOf("/${container.name}"),
        "Image" to container.image,
        "Labels" to container.labels,
        "State" to "running",
        "Ports" to container.ports.map { mapOf("IP" to "0.0.0.0", "PrivatePort" to it.second, "PublicPort" to it.first, "Type" to "tcp") }
    )

    /**
     * Each container prints the line that what it stands for prints once it is ready, as one
     * stdout frame: a stream byte, three zero bytes and the payload's length, then the payload.
     */
    private fun logs(exchange: HttpExchange, container: Container) {
        val line = when (container.labels["type"]) {
            "bootstrapper" -> "Bootstrap process complete"
            "sidecar" -> "toxiproxy is ready"
            "db" -> "LOG:  database system is ready to accept connections"
            else -> "Running P2PMessaging loop"
        }
        val payload = "${container.startedAt} $line\n".toByteArray()
        val frame = ByteBuffer.allocate(8 + payload.size).put(1).put(ByteArray(3)).putInt(payload.size).put(payload).array()
        exchange.responseHeaders.add("Content-Type", "application/vnd.docker.raw-stream")
        exchange.sendResponseHeaders(200, frame.size.toLong())
        exchange.responseBody.use { it.write(frame) }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            return
        }
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        containers.values.forEach { it.agent?.close() }
        executor.shutdownNow()
    }
}

/**
 * Starts the stand-in: `<compose file> [port, default 2375] [seconds a node takes to start, default 5]`.
 */
fun main(args: Array<String>) {
    val standIn = DockerStandIn(Paths.get(args[0]), args.getOrNull(1)?.toInt() ?: 2375, args.getOrNull(2)?.toLong() ?: 5)
    println("Docker stand-in listening: DOCKER_HOST=tcp://localhost:${standIn.port}")
    Thread.currentThread().join()
}
