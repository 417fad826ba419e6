/*
 * Prints one line for each entry that ZipFileReader.onEntry reports for a package or jar. Each
 * line names the entry by a NestedPath built from the parent path and the entry name. Picocli
 * fills path and listAll before calling run(), which forwards them with System.out to the
 * companion run. That run checks the file is readable, opens a buffered stream and hands it to
 * listPackage.
 */
package net.sylarel.cli.pkg.commands

import net.sylarel.cli.Helper
import net.sylarel.cli.pkg.NestedPath
import net.sylarel.cli.pkg.ZipFileReader
import net.sylarel.cli.pkg.consume
import net.sylarel.cli.pkg.filenameExtension
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry

@Command(
    name = "list",
    aliases = ["ls"],
    description = ["List the contents of a Corda package file or jar"]
)
class ListSubCommand : Runnable {

    @Mixin
    lateinit var helper: Helper

    @Parameters(paramLabel = "<path>", description = ["Path to Corda Package"])
    lateinit var path: File

    @Option(names = ["-l"], description = ["Use long listing format"])
    var listAll: Boolean = false

    /**
     * Delegates to the companion run, so callers of that run can send the listing to a PrintStream
     * other than System.out.
     */
    override fun run() {
        run(
            path.toPath(),
            listAll,
            System.out
        )
    }

    companion object {
        fun listPackage(
            fileInputStream: InputStream,
            regularPath: Path,
            listAll: Boolean,
            printStream: PrintStream
        ) {
            // The lambda gets the entry, its stream and the parent NestedPath, and returns false
            // for every entry.
            ZipFileReader.onEntry(fileInputStream, regularPath) { zipEntry: ZipEntry,
                                                                  zipInputStream: InputStream,
                                                                  parentNestedPath: NestedPath ->
                val nextNestedPath = parentNestedPath.append(zipEntry.name)

                // Entries that aren't nested archives are consumed here, as their contents aren't printed
                if (zipEntry.filenameExtension() !in ZipFileReader.EXTENSIONS) {
                    zipInputStream.consume()
                }

                if (listAll) {
                    // The timestamp is converted to UTC, so the output doesn't change with the
                    // machine's time zone.
                    val fileDateTime =
                        ZonedDateTime.ofInstant(zipEntry.lastModifiedTime.toInstant(), ZoneId.of("UTC"))
                    val formattedTime = DateTimeFormatter.RFC_1123_DATE_TIME.format(fileDateTime)
                    // The size is right-aligned in 15 characters, so 1234 becomes eleven spaces
                    // then 1234; ZipEntry.size is -1 when the size is unknown.
                    printStream.println(zipEntry.size.toString().padStart(15) + " $formattedTime $nextNestedPath")
                } else {
                    printStream.println(nextNestedPath.fullPath)
                }

                false
            }
        }

        fun run(path: Path, listAll: Boolean, printStream: PrintStream) {
            // A missing or unreadable path throws FileNotFoundException, and use closes the stream
            // even if listing throws.
            if (Files.isReadable(path)) {
                Files.newInputStream(path).buffered().use { fileInputStream ->
                    listPackage(fileInputStream, path, listAll, printStream)
                }
            } else {
                throw FileNotFoundException("File not found: $path")
            }
        }
    }
}
