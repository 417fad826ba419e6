/*
 * Checks that the help of the root and of both groups lists each expected subcommand, and that
 * both groups print a version.
 */
package net.sylarel.cli

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    @Test
    fun `help lists every subcommand and both groups print the version`() {
        val expected = mapOf(
            arrayOf("--help") to listOf("network", "package"),
            arrayOf("network", "--help") to listOf("configure", "list", "deploy", "status", "wait", "terminate", "restart"),
            arrayOf("package", "--help") to listOf("list", "dependencies", "cat", "deploy", "remove")
        )
        expected.forEach { (args, commands) ->
            val help = cli(*args).out
            // Matches a whole name at the start of a line indented by two spaces.
            commands.forEach { assertTrue(Regex("(?m)^  $it\\b").containsMatchIn(help), "$it in $help") }
        }
        listOf("network", "package").forEach {
            // matches needs the whole output to be three dotted numbers, e.g. "1.2.3\n".
            assertTrue(Regex("\\d+\\.\\d+\\.\\d+\\s*").matches(cli(it, "--version").out))
        }
    }
}
