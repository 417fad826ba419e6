/*
 * Prints the bytes of one entry to standard output. The entry may sit inside nested archives. run
 * builds the full nested path that the listing shows and walks the package with ZipFileReader. It
 * copies the first entry whose path matches, and the walk stops there because the callback returns
 * true.
 */
package net.sylarel.cli.pkg.commands

import net.sylarel.cli.Helper
import net.sylarel.cli.pkg.ZipFileReader
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Parameters
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintStream
import java.nio.file.Path

@Command(
    name = "cat",
    description = ["Print an entry of a Corda package file or jar"]
)
class CatSubCommand : Runnable {

    @Mixin
    lateinit var helper: Helper

    @Parameters(index = "0", paramLabel = "<path>", description = ["Path to Corda Package"])
    lateinit var path: File

    @Parameters(index = "1", paramLabel = "<entry>", description = ["The entry's nested path, as list prints it after <path>!/"])
    lateinit var entry: String

    override fun run() {
        run(path.toPath(), entry, System.out)
    }

    companion object {
        fun run(path: Path, entry: String, printStream: PrintStream) {
            // For example, path app.cpb with entry lib/a.cpk!/b.jar!/B.class gives
            // app.cpb!/lib/a.cpk!/b.jar!/B.class. That whole string is compared with each entry's
            // fullPath.
            val wanted = "$path!/$entry"
            val found = ZipFileReader.onEntry(path) { zipEntry, zipInputStream, parentNestedPath ->
                val isWanted = parentNestedPath.append(zipEntry.name).fullPath == wanted
                if (isWanted) zipInputStream.copyTo(printStream)
                isWanted
            }
            printStream.flush()
            // found is false only after every entry, nested ones included, failed to match. The
            // flush above runs before this check.
            if (!found) {
                throw FileNotFoundException("Entry not found: $entry in $path")
            }
        }
    }
}
