/*
 * Builds a three-level package in a temporary folder and runs the package commands through cli,
 * checking their output, error text and exit code. app() nests b.jar inside lib/a.cpk inside
 * app.cpb, so list, cat and dependencies must all reach both nested levels.
 */
package net.sylarel.cli.pkg.commands

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.sylarel.cli.cli
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PackageCommandTest {
    @TempDir
    lateinit var dir: Path

    /**
     * mapOf keeps insertion order, so entries are written, and later walked, in the order given.
     */
    private fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
            }
        }
    }.toByteArray()

    /**
     * app.cpb holds a file and lib/a.cpk, which holds a file and b.jar, which holds one file.
     */
    private fun app(): String {
        val jar = zip(mapOf("B.class" to "in b".toByteArray()))
        val cpk = zip(mapOf("META-INF/MANIFEST.MF" to "in a".toByteArray(), "b.jar" to jar))
        return Files.write(dir.resolve("app.cpb"), zip(mapOf("top.txt" to "top".toByteArray(), "lib/a.cpk" to cpk))).toString()
    }

    @Test
    fun `list, cat and dependencies walk the nested archives`() {
        val app = app()
        // Depth-first order: each nested archive comes before its own entries, because the walk
        // calls back first and then descends.
        val paths = listOf("top.txt", "lib/a.cpk", "lib/a.cpk!/META-INF/MANIFEST.MF", "lib/a.cpk!/b.jar", "lib/a.cpk!/b.jar!/B.class")
        assertEquals(paths.joinToString("") { "$app!/$it\n" }, cli("package", "list", app).out)

        val long = cli("package", "list", "-l", app).out.lines().filter { it.isNotEmpty() }
        assertEquals(paths.map { "$app!/$it" }, long.map { it.substringAfterLast(' ') })
        // Fourteen spaces before 3 put top.txt's size right-aligned in a 15-character field,
        // followed by a GMT date. Only the first line's format is checked.
        assertTrue(long[0].matches(Regex(" {14}3 \\w{3}, .* GMT .*")), long[0])

        assertEquals("top", cli("package", "cat", app, "top.txt").out)
        assertEquals("in b", cli("package", "cat", app, "lib/a.cpk!/b.jar!/B.class").out)
        // Only the two archive entries appear. top.txt, MANIFEST.MF and B.class are left out.
        assertEquals("$app!/lib/a.cpk\n$app!/lib/a.cpk!/b.jar\n", cli("package", "dependencies", app).out)
    }

    @Test
    fun `a missing file or entry is an error`() {
        val app = app()
        // a.cpk exists, so this fails on the entry, not the file.
        val missingEntry = cli("package", "cat", app, "lib/a.cpk!/nothing")
        assertEquals(1, missingEntry.exitCode)
        assertTrue(missingEntry.err.contains("Entry not found: lib/a.cpk!/nothing"))
        val missing = dir.resolve("missing.jar").toString()
        // For cat and dependencies, the message comes from ZipFileReader's readability check on
        // the path.
        listOf(listOf("list", missing), listOf("cat", missing, "top.txt"), listOf("dependencies", missing)).forEach {
            assertTrue(cli("package", *it.toTypedArray()).err.contains("File not found: $missing"), it[0])
        }
    }
}
