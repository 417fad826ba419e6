/*
 * Tests reading a network definition: how each node's settings fall back from its own values to
 * the overrides, then to the file's values and the built-in defaults, and which malformed
 * definitions are refused with which exact message. Each definition is written to network.yaml in
 * a temporary directory and read for network "net" with no registry override.
 */
package net.sylarel.cli

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NetworkDefinitionTest {
    @TempDir
    lateinit var dir: Path

    private fun definition(text: String, type: String = "docker-compose", tag: String? = null): NetworkDefinitions {
        val file = Files.writeString(dir.resolve("network.yaml"), text)
        return createYaml().readNetworkDefinition("net", type, tag, null, file)
    }

    @Test
    fun `a node's settings are read with their defaults and overrides`() {
        val network = definition(
            """
            tag: "1.0"
            nodes:
              alice:
                tag: "2.0"
                database: {type: postgres, username: u, password: p}
                users: [{username: admin, password: secret}]
              bob:
            """.trimIndent(), tag = "3.0"
        )
        val alice = network.nodes.getValue("alice")
        val bob = network.nodes.getValue("bob")
        // Alice's own tag 2.0 wins over the override 3.0 and the file's 1.0; bob has none, so he
        // gets the override 3.0 rather than the file's 1.0.
        assertEquals("corda/corda-dev:2.0", alice.containerImage)
        assertEquals("corda/corda-dev:3.0", bob.containerImage)
        assertEquals("net-alice", alice.hostName)
        // Postgres brings port 5432; name and schema keep their defaults.
        assertEquals(Database(DatabaseType.POSTGRES, 5432, credential = Credential("u", "p")), alice.database)
        assertEquals(Database(), bob.database)
        assertEquals(listOf(User("admin", "secret", listOf("ALL"))), alice.users)
        // A node without an x500 gets O=<node name>, L=London, C=GB.
        assertEquals("O=bob, L=London, C=GB", bob.x500)
    }

    @Test
    fun `invalid definitions are refused with their message`() {
        // The 252 a's plus "net-" make a combined name of 256 characters, one over the limit of
        // 255.
        val refused = mapOf(
            "nodes:\n  alice:\n    system_properties: {a: b=c}" to "Invalid system property a = b=c",
            "nodes:\n  alice:\n    database: {type: oracle}" to "Unknown database type oracle, must be one of [h2, postgres]",
            "nodes:\n  alice:\n    users: [{username: admin}]" to "Expecting username and password of each user",
            "nodes:\n  al!ce:" to "Combined network and container name net-al!ce should conform to [a-zA-Z0-9][a-zA-Z0-9_.-]+",
            "nodes:\n  ${"a".repeat(252)}:" to "Combined network and container name should not be longer than 255 (actually 256)",
            "nodes: {}" to "The network definition has no nodes"
        )
        refused.forEach { (text, message) ->
            assertEquals(message, assertThrows(CliException::class.java) { definition(text) }.message)
        }
        assertThrows(UnknownNetworkTypeException::class.java) { definition("nodes:\n  alice:", type = "swarm") }
    }
}
