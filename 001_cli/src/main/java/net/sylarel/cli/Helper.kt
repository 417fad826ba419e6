/*
 * Holds two picocli boolean flags; usageHelp = true marks -h/--help as a usage-help request
 * instead of a normal run.
 */
package net.sylarel.cli

import picocli.CommandLine

class Helper {
    @CommandLine.Option(names = ["--stacktrace"], description = ["Print out the stacktrace for all exceptions"])
    var stackTrace = false
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true, description = ["display this help message"])
    var usageHelpRequested = false
}
