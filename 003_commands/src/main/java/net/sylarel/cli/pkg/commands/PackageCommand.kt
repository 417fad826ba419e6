/*
 * Groups the list, dependencies, cat, DeployApps and RemoveApps subcommands under the package
 * command (alias pkg), adding nothing beyond what BaseCommand provides.
 */
package net.sylarel.cli.pkg.commands

import net.sylarel.cli.BaseCommand
import net.sylarel.cli.DeployApps
import net.sylarel.cli.RemoveApps
import picocli.CommandLine.Command

@Command(
    header = ["Commands to handle Corda Package files (cpk, cpi, cpb) and jars"],
    name = "package",
    aliases = ["pkg"],
    subcommands = [
        ListSubCommand::class,
        DependenciesSubCommand::class,
        CatSubCommand::class,
        DeployApps::class,
        RemoveApps::class
    ]
)
class PackageCommand : BaseCommand()
