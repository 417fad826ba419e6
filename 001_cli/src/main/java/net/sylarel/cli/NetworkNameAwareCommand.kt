/*
 * Base for picocli commands that need a network: the required -n/--network option fills
 * networkName, and the lazy name property reads it on first use, after parsing.
 */
package net.sylarel.cli

import picocli.CommandLine

abstract class NetworkNameAwareCommand(protected val networkDb: NetworkDb = NetworkDb()) : Runnable {

    @CommandLine.Mixin
    lateinit var helper: Helper


    @CommandLine.Option(names = ["-n", "--network", "--networkName"], required = true, description = ["The name of the network."])
    lateinit var networkName: String

    protected val name by lazy { networkName }
}
