/*
 * Sets up the root command with its network and package groups, the version text read from a
 * class-path resource, and the error handling that main and the tests share through commandLine().
 */
package net.sylarel.cli

import kotlin.system.exitProcess
import net.sylarel.cli.pkg.commands.PackageCommand
import picocli.CommandLine

@CommandLine.Command(
    name = "sylarel",
    header = ["Configure, deploy and manage local networks of nodes and their packages"],
    subcommands = [Network::class, PackageCommand::class]
)
class Main : BaseCommand()

/**
 * Prints the version from the version.properties resource.
 */
class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(
        java.util.Properties().apply {
            VersionProvider::class.java.getResourceAsStream("/version.properties")!!.use { load(it) }
        }.getProperty("version")
    )
}

/**
 * The root command; a failed command prints its stack trace only when --stacktrace is given.
 */
fun commandLine(): CommandLine = CommandLine(Main()).setExecutionExceptionHandler { ex, commandLine, _ ->
    if ((commandLine.mixins["helper"] as Helper).stackTrace) ex.printStackTrace(commandLine.err)
    else commandLine.err.println(ex.message ?: ex.toString())
    // The cast above needs every executed command to carry a mixin named helper; the returned
    // value becomes the exit code, 1 in the tests.
    commandLine.commandSpec.exitCodeOnExecutionException()
}

fun main(args: Array<String>) {
    exitProcess(commandLine().execute(*args))
}
