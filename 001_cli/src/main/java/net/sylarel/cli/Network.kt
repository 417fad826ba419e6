/*
 * Gathers the config, list, deploy, status, wait, terminate and restart subcommands under one
 * network command that declares no members.
 */
package net.sylarel.cli

import picocli.CommandLine.Command

@Command(name = "network",
        header = ["Manage a network"],
        subcommands = [ Config::class,
            ListCommand::class,
            DeployNetwork::class,
            Status::class,
            Wait::class,
            Terminate::class,
            Restart::class ])
class Network : BaseCommand()
