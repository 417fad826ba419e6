package net.sylarel.cli.docker

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import net.sylarel.cli.NetworkDb
import net.sylarel.cli.PortDetector
import net.sylarel.cli.createYaml
import net.sylarel.cli.home
import net.sylarel.cli.readNetworkDefinition
import net.sylarel.cli.cli
import net.sylarel.stubs.DockerStandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The jobs on a running network, against the stand-in for Docker Engine and the node agents.
 */
class RunningNetworkTest {
    @TempDir
    lateinit var dir: Path

    private fun <T> running(network: String, compose: String = deploy(dir, network), startSeconds: Long = 0, body: () -> T): T {
        val file = Files.writeString(dir.resolve("$network-compose.yaml"), compose)
        return DockerStandIn(file, 0, startSeconds).use {
            System.setProperty("DOCKER_HOST", "tcp://localhost:${it.port}")
            body()
        }
    }

    private fun status(network: String): JsonNode {
        val result = cli("network", "status", "-n", network)
        assertEquals(0, result.exitCode, result.err)
        return ObjectMapper().readTree(result.out)
    }

    /**
     * single fails unless exactly one service has the name, so it isn't used once sidecars repeat
     * names.
     */
    private fun node(network: String, name: String) = status(network)["services"].single { it["name"].asText() == name }

    /**
     * A node's apps are the field names of its cpiStatus, i.e. the uploaded jar names.
     */
    private fun apps(network: String, name: String) = node(network, name)["cpiStatus"].fieldNames().asSequence().toSet()

    /**
     * Each jar holds its own name as bytes, so "node.jar" is 8 bytes long.
     */
    private fun jar(name: String) = Files.write(dir.resolve(name), name.toByteArray()).toString()

    @Test
    fun `status shows every service, whether it is ready, the nodes' ports and their agents`() = running("status-net") {
        val status = status("status-net")
        assertTrue(status["hasStarted"].asBoolean())
        val services = status["services"].associateBy { it["name"].asText() }
        assertEquals(setOf("notary", "alice", "bootstrapper", "alice-db"), services.keys)
        // Jackson writes isReady as "ready" and isNotary as "notary".
        assertTrue(services.values.all { it["ready"].asBoolean() })
        assertEquals("postgres", services.getValue("alice-db")["type"].asText())
        assertTrue(services.getValue("notary")["notary"].asBoolean())
        val alice = services.getValue("alice")
        assertEquals("Ready", alice["agentStatus"]["stage"].asText())
        // Only the ports that Ports reports appear: RPC and AGENT.
        assertEquals(setOf("RPC", "AGENT"), alice["ports"].fieldNames().asSequence().toSet())
    }

    @Test
    fun `wait returns once the nodes are ready, and gives up on a network that is not running`() = running("wait-net", startSeconds = 2) {
        // The bootstrapper and database are ready by their logs; a node only once its agent says so.
        val ready = status("wait-net")["services"].associate { it["name"].asText() to it["ready"].asBoolean() }
        // This status is read at once, before the 2-second start delay has passed.
        assertEquals(mapOf("notary" to false, "alice" to false, "bootstrapper" to true, "alice-db" to true), ready)
        assertEquals(0, cli("network", "wait", "-n", "wait-net").exitCode)
        assertTrue(status("wait-net")["services"].all { it["ready"].asBoolean() })

        cli("network", "configure", "docker-compose", "idle-net")
        // idle-net is configured but never started, so hasStarted stays false and wait gives up
        // after 1 second with exit code 1.
        val idle = cli("network", "wait", "-n", "idle-net", "--timeout", "1")
        assertEquals(1, idle.exitCode)
        assertTrue(idle.err.contains("Network idle-net was not ready after 1 seconds"))
    }

    @Test
    fun `package deploy uploads the jars to every node, and remove takes them away`() = running("apps-net") {
        val deployed = cli("package", "deploy", "-n", "apps-net", jar("app.jar"), jar("other.jar"))
        // "Network apps-net" is how the whole-network selection displays itself.
        assertTrue(deployed.out.contains("Apps deployed to Network apps-net"), deployed.err)
        listOf("alice", "notary").forEach {
            assertEquals(setOf("app.jar", "other.jar"), apps("apps-net", it))
            // Each node is restarted once after its upload.
            assertEquals(1, node("apps-net", it)["agentStatus"]["restarts"].asInt())
        }
        assertTrue(cli("package", "remove", "-n", "apps-net").out.contains("Apps removed from Network apps-net"))
        assertEquals(emptySet<String>(), apps("apps-net", "alice") + apps("apps-net", "notary"))
    }

    @Test
    fun `package deploy chooses its nodes and what it uploads`() = running("choose-net") {
        // --node alice leaves the notary untouched.
        cli("package", "deploy", "-n", "choose-net", "--node", "alice", jar("alice.jar"))
        assertEquals(setOf("alice.jar"), apps("choose-net", "alice"))
        assertEquals(emptySet<String>(), apps("choose-net", "notary"))

        // Alice's alice.jar is removed before app.jar is uploaded; the notary is skipped, so it
        // keeps 0 restarts.
        cli("package", "deploy", "-n", "choose-net", "--skip-notaries", jar("app.jar"))
        assertEquals(setOf("app.jar"), apps("choose-net", "alice"))
        assertEquals(0, node("choose-net", "notary")["agentStatus"]["restarts"].asInt())

        cli("package", "deploy", "-n", "choose-net", "--node", "notary", "--corda-jar", jar("node.jar"))
        val notary = node("choose-net", "notary")
        // The node jar is the 8-byte node.jar, and it is not counted among the apps.
        assertEquals(8, notary["agentStatus"]["nodeJar"]["size"].asInt())
        assertEquals(emptySet<String>(), apps("choose-net", "notary"))

        val unknown = cli("package", "deploy", "-n", "choose-net", "--node", "bob", jar("app.jar"))
        assertEquals(1, unknown.exitCode)
        // An unknown node fails with exit code 1 and NoSuchNodeException's message.
        assertTrue(unknown.err.contains("Node bob does not exist in network choose-net"))
    }

    @Test
    fun `restart restarts every node, or the one named`() = running("restart-net") {
        cli("network", "restart", "-n", "restart-net")
        cli("network", "restart", "-n", "restart-net", "--node", "alice")
        // Alice is restarted by both calls, the notary only by the first.
        assertEquals(2, node("restart-net", "alice")["agentStatus"]["restarts"].asInt())
        assertEquals(1, node("restart-net", "notary")["agentStatus"]["restarts"].asInt())
    }

    @Test
    fun `terminate removes the network, then its files and its configuration`() = running("end-net") {
        val files = home().resolve("end-net")
        assertTrue(Files.isDirectory(files))
        // A plain terminate removes the network but keeps its files, and a second one only reports
        // it missing.
        assertEquals(0, cli("network", "terminate", "-n", "end-net").exitCode)
        assertFalse(status("end-net")["hasStarted"].asBoolean())
        assertTrue(cli("network", "terminate", "-n", "end-net").out.contains("Network end-net does not exist"))
        assertTrue(Files.isDirectory(files))

        // The flags delete the files under home() and drop the network from list.
        cli("network", "terminate", "-n", "end-net", "--delete-files", "--forget")
        assertFalse(Files.exists(files))
        assertFalse(cli("network", "list").out.contains(" - end-net\n"))
    }

    @Test
    fun `a node and its database behind sidecars keep their own names`() {
        // The proxy setting only counts with the feature toggle on the class path.
        Files.createDirectories(dir.resolve("toggle/featureToggle"))
        Files.writeString(dir.resolve("toggle/featureToggle/proxy"), "")
        // The loader is handed to readNetworkDefinition, so the feature toggle is found on its
        // class path.
        val loader = URLClassLoader(arrayOf(dir.resolve("toggle").toUri().toURL()))
        val file = Files.writeString(dir.resolve("proxy.yaml"), "nodes:\n  alice:\n    proxy: true\n    database: {type: postgres}\n")
        val definitions = createYaml().readNetworkDefinition("proxy-net", "docker-compose", null, null, file, loader)
        // The compose text is built here rather than through the CLI, which passes no loader.
        val compose = createYaml().dumpAll(DockerCompose().networkDeployer(definitions, PortDetector()).deploy().iterator())
        // The type is stored directly, so status and restart find the network's deployment.
        NetworkDb().updateNetworkType("proxy-net", "docker-compose")

        running("proxy-net", compose) {
            val services = status("proxy-net")["services"].map { it["name"].asText() to it.has("proxiedService") }
            // Both alice and alice-db appear twice, once as the service and once as its sidecar
            // with proxiedService; the bootstrapper has no sidecar.
            assertEquals(
                setOf("alice" to false, "alice" to true, "alice-db" to false, "alice-db" to true, "bootstrapper" to false),
                services.toSet()
            )
            // Only alice is restarted, once, even though its sidecar shares the name.
            assertEquals("Restarting alice\n", cli("network", "restart", "-n", "proxy-net").out)
        }
    }
}
