package net.sylarel.cli

import picocli.CommandLine

/**
 * Subclasses inherit the version provider, so each prints the project's version.
 */
@CommandLine.Command(versionProvider = VersionProvider::class)
open class BaseCommand {
    @CommandLine.Mixin
    lateinit var helper: Helper

    /**
     * versionHelp makes picocli print version info when this option is present.
     */
    @CommandLine.Option(names = ["--version", "-v"], description = ["display version info"], versionHelp = true)
    var versionInfoRequested: Boolean = false
}
