/*
 * Tests the store of network names and types, first through the CLI's configure and list commands,
 * then through NetworkDb on a temporary home directory.
 */
package net.sylarel.cli

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NetworkDbTest {
    @Test
    fun `configure stores a network that list shows, and rejects unknown types and bad names`() {
        // The type "dockercompose" is accepted, while list shows the group as "docker-compose".
        assertEquals(0, cli("network", "configure", "dockercompose", "configured-net").exitCode)
        val list = cli("network", "list").out
        assertTrue(list.contains("docker-compose\n") && list.contains(" - configured-net\n"), list)

        val wrongType = cli("network", "configure", "k8s", "net2")
        assertNotEquals(0, wrongType.exitCode)
        assertTrue(wrongType.err.contains("must be one of [docker-compose] but was 'k8s'"))

        val badName = cli("network", "configure", "docker-compose", "Bad_Name")
        assertNotEquals(0, badName.exitCode)
        // Without --stacktrace only the message is printed, with no "\tat " frame lines; the next
        // line shows that the flag adds them.
        assertTrue(badName.err.contains("Network name: Bad_Name is invalid") && !badName.err.contains("\tat "), badName.err)
        assertTrue(cli("network", "configure", "docker-compose", "Bad_Name", "--stacktrace").err.contains("\tat "))
    }

    @Test
    fun `names are checked before the files are touched`(@TempDir home: Path) {
        val db = NetworkDb(home)
        listOf("..", "a/b", "Upper").forEach { assertThrows(NetworkDb.InvalidNetworkName::class.java) { db.reset(it) } }
        // An unknown name is refused in two ways: forget throws NoSuchNetworkException, while
        // getNetworkDeployment throws NetworkNotConfiguredException.
        assertThrows(NoSuchNetworkException::class.java) { db.forget("unknown") }
        assertThrows(NetworkNotConfiguredException::class.java) { db.getNetworkDeployment("unknown") }

        db.updateNetworkType("net", "docker-compose")
        // Storing the same name and type twice still leaves one entry.
        db.updateNetworkType("net", "docker-compose")
        assertEquals(listOf(NetworkTypeGroup("docker-compose", listOf("net"))), db.getNetworks())
        db.forget("net")
        // Forgetting the only network drops its group as well.
        assertEquals(emptyList<NetworkTypeGroup>(), db.getNetworks())
    }
}
