/*
 * Tests the compose file that network deploy prints for a notary and a node with a PostgreSQL
 * database, and that an invalid environment variable name stops the deployment. deploy()
 * configures the network as docker-compose, writes the definition to a file and returns the
 * printed compose text, which RunningNetworkTest also uses. The text is parsed back as YAML to
 * check the services' names, labels, dependencies, commands and host ports.
 */
package net.sylarel.cli.docker

import java.nio.file.Files
import java.nio.file.Path
import net.sylarel.cli.PortType
import net.sylarel.cli.cli
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.yaml.snakeyaml.Yaml

/**
 * A notary, and a node with a PostgreSQL database, users, environment variables and system properties.
 */
const val TWO_NODES = """
nodes:
  notary:
    notary: true
  alice:
    database: {type: postgres, username: alice, password: secret}
    users: [{username: admin, password: admin}]
    environment_variables: {JAVA_OPTS: -Xmx512m}
    system_properties: {log.level: debug}
"""

/**
 * Configures the network and returns the compose file that `network deploy` prints for it.
 */
fun deploy(dir: Path, network: String, definition: String = TWO_NODES): String {
    cli("network", "configure", "docker-compose", network)
    val file = Files.writeString(dir.resolve("$network.yaml"), definition)
    val result = cli("network", "deploy", "-n", network, "-f", file.toString())
    // The error output is the assertion message, so a failed deploy shows why.
    assertEquals(0, result.exitCode, result.err)
    return result.out
}

class DeployNetworkTest {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun `deploy prints a compose file with the network, the bootstrapper, each node and its database`(@TempDir dir: Path) {
        val compose = Yaml().load<Map<String, Any>>(deploy(dir, "compose-net"))
        val services = compose["services"] as Map<String, Map<String, Any>>
        assertEquals(mapOf("compose-net" to mapOf("name" to "compose-net")), compose["networks"])
        // Only alice gets a database service: the notary keeps the default H2, which has no
        // external database.
        assertEquals(setOf("notary", "alice", "bootstrapper", "alice-db"), services.keys)

        val alice = services.getValue("alice")
        val notary = services.getValue("notary")
        assertEquals("compose-net-alice", alice["container_name"])
        assertEquals(mapOf("type" to "corda", "x500" to "O=alice, L=London, C=GB"), alice["labels"])
        // The notary label is the string "true", not a boolean.
        assertEquals("true", (notary["labels"] as Map<*, *>)["notary"])
        assertEquals(listOf("bootstrapper", "alice-db"), alice["depends_on"])
        assertEquals(mapOf("JAVA_OPTS" to "-Xmx512m"), alice["environment"])
        assertTrue((alice["command"] as List<String>)[1].contains("\"systemProperties\":{\"log.level\":\"debug\"}"))

        // Each node publishes every port on host ports of its own, the agent's among them.
        val hostPorts = listOf(alice, notary).flatMap { node ->
            val ports = (node["ports"] as List<String>).map { it.split(":") }
            // Each port entry is host:container, and exactly one entry per node targets the
            // agent's port 8085.
            assertEquals(listOf("${PortType.AGENT.defaultPort}"), ports.map { it[1] }.filter { it == "${PortType.AGENT.defaultPort}" })
            ports.map { it[0] }
        } + (services.getValue("alice-db")["ports"] as List<String>).map { it.substringBefore(':') }
        // All host ports, of both nodes and of the database, are distinct.
        assertEquals(hostPorts.size, hostPorts.toSet().size)

        val db = services.getValue("alice-db")
        assertEquals("compose-net-alice-db", db["container_name"])
        assertEquals(mapOf("type" to "db", "db-type" to "postgres"), db["labels"])
        val bootstrapper = services.getValue("bootstrapper")
        assertEquals(mapOf("type" to "bootstrapper"), bootstrapper["labels"])
        // The JDBC URL is built from the database's host name, port 5432, the default name node
        // and the default schema public.
        assertTrue((bootstrapper["command"] as List<String>)[1]
            .contains("jdbc:postgresql://compose-net-alice-db:5432/node?currentSchema=public"))
    }

    @Test
    fun `an invalid environment variable name stops the deployment`(@TempDir dir: Path) {
        cli("network", "configure", "docker-compose", "bad-env")
        val file = Files.writeString(dir.resolve("bad.yaml"), "nodes:\n  alice:\n    environment_variables: {1BAD: x}\n")
        val result = cli("network", "deploy", "-n", "bad-env", "-f", file.toString())
        // The failure exits with code 1 and names the variable.
        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("Invalid variable name 1BAD"))
    }
}
