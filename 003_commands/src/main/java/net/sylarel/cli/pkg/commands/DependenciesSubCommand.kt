/*
 * Prints the full nested path of every entry at any depth whose extension marks a nested archive.
 * The callback always returns false, so the walk never stops early and still descends into each
 * printed archive.
 */
package net.sylarel.cli.pkg.commands

import net.sylarel.cli.Helper
import net.sylarel.cli.pkg.ZipFileReader
import net.sylarel.cli.pkg.filenameExtension
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Parameters
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

@Command(
    name = "dependencies",
    aliases = ["deps"],
    description = ["List the nested archives of a Corda package file or jar"]
)
class DependenciesSubCommand : Runnable {

    @Mixin
    lateinit var helper: Helper

    @Parameters(paramLabel = "<path>", description = ["Path to Corda Package"])
    lateinit var path: File

    override fun run() {
        run(path.toPath(), System.out)
    }

    companion object {
        fun run(path: Path, printStream: PrintStream) {
            ZipFileReader.onEntry(path) { zipEntry, _, parentNestedPath ->
                if (zipEntry.filenameExtension() in ZipFileReader.EXTENSIONS) {
                    printStream.println(parentNestedPath.append(zipEntry.name).fullPath)
                }
                false
            }
        }
    }
}
