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

fun main(args: Array<String>) {
    exitProcess(CommandLine(Main()).execute(*args))
}
