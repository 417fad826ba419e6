package net.sylarel.cli

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.yaml.snakeyaml.Yaml

/**
 * Represents a node agent responsible for managing nodes in a network.
 *
 * @property networkName The name of the network.
 * @param client The HTTP client used for making requests to the node agents.
 * @param yaml The YAML serializer used for parsing responses from the node agents.
 */
abstract class Agent(
    val networkName: String,
    private val client: HttpClient = HttpClient.newHttpClient(),
    private val yaml: Yaml = createYaml(),
) : AutoCloseable {

    /**
     * Holds one AgentNode per node name, so repeated lookups for a name reuse the same instance
     * and close() reaches every node created so far.
     */
    private val nodesCollection = ConcurrentHashMap<String, AgentNode>()

    abstract val nodes: Collection<String>

    /**
     * computeIfAbsent calls createNode at most once per name, even when several threads ask for
     * the same node at the same time.
     */
    fun node(nodeName: String) : AgentNode = nodesCollection.computeIfAbsent(nodeName, ::createNode)

    abstract fun createNode(nodeName: String): AgentNode

    override fun close() {
        // Only nodes that node() has already created are closed here. Names listed in nodes but
        // never asked for have no instance to close.
        nodesCollection.values.forEach { it.close() }
    }

    /**
     * Represents a node in a network managed by the node agent.
     *
     * @property nodeName The name of the node.
     */
    abstract inner class AgentNode(
        val nodeName: String
    ): AutoCloseable {

        abstract val port: Int
        abstract val bashCommand: String
        abstract val logsCommand: String

        /**
         * Computed on first use because port is abstract and is only set by the subclass after
         * this constructor has run.
         */
        val homeUrl by lazy { "http://localhost:$port" }

        /**
         * Restarts the node.
         *
         * @param migrate Whether the node agent should migrate on restart.
         * @throws IOException If the node cannot be restarted.
         */
        fun restart(migrate: Boolean = true) {
            // The migrate flag goes in the query string, so a call with the default value sends
            // "restart?migrate=true".
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/restart?migrate=$migrate"))
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Any status other than 200 counts as failure. The message includes the logs and bash
            // commands so the user can look inside the node.
            if (response.statusCode() != 200) {
                val accessNode =
                    "To view the node logs, use the command:\n$logsCommand\n" +
                        "To access the node using bash use the command:\n$bashCommand"
                throw IOException("Could not restart node.\n${response.body()}\n$accessNode")
            }
        }

        /**
         * Uploads a Corda JAR to the node.
         *
         * @param cordaJar The path to the Corda JAR to upload.
         * @throws IOException If the Corda JAR cannot be uploaded.
         */
        fun uploadCordaJar(cordaJar: Path) {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/corda-node"))
                .POST(HttpRequest.BodyPublishers.ofFile(cordaJar))
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                throw IOException("Could not upload corda.jar.\n${response.body()}")
            }
        }

        /**
         * Uploads a CorDapp to the node.
         *
         * @param app The path to the CorDapp to upload.
         * @param targetName The name to use for the CorDapp on the node.
         * @throws IOException If the CorDapp cannot be uploaded.
         */
        fun uploadCorDapp(app: Path, targetName: String) {
            // targetName is put into the path as it stands, with no encoding, so it must already
            // be a valid URI path segment.
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/cordapp/$targetName"))
                .POST(HttpRequest.BodyPublishers.ofFile(app))
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                throw IOException("Could not upload CorApp.\n${response.body()}")
            }
        }

        /**
         * Removes all CorDapps from the node.
         *
         * @throws IOException If the CorDapps cannot be removed.
         */
        fun removeCorDapps() {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/cordapp"))
                .DELETE()
                .build()

            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                throw IOException("Could not remove CorDapps.\n${response.body()}")
            }
        }

        /**
         * Gets the status of the node agent.
         *
         * @return The status of the node agent.
         */
        fun nodeAgentStatus(): Map<String, Any> {
            // Only this request has a timeout. The other calls wait as long as the client lets
            // them.
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/status"))
                .timeout(Duration.ofSeconds(30L))
                .build()

            // If the agent cannot be reached or returns a status other than 200, the result is an
            // empty map instead of an exception. Callers cannot tell that apart from an agent that
            // reports nothing.
            try {
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() == 200) {
                    return yaml.load(response.body())
                }
            } catch (e: IOException) {
                // Cannot connect with node agent
            }

            return emptyMap()
        }

        /**
         * Gets the status of the applications the node agent help.
         *
         * @return The statues of the applications the node agent help.
         */
        @Suppress("UNCHECKED_CAST")
        fun nodeAgentApps(): Map<String, Map<String, Any>> {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$homeUrl/cordapp"))
                .build()

            try {
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() == 200) {
                    val all = yaml.load<Map<String, Any>>(response.body())
                    // Keeps only entries whose value is itself a map, so top-level scalar entries
                    // in the response are dropped. The cast is unchecked, so the inner key and
                    // value types are not verified.
                    return all.filterValues { it is Map<*, *> } as Map<String, Map<String, Any>>
                }
            } catch (e: IOException) {
                // Cannot connect with node agent
            }

            return emptyMap()
        }
    }
}
