/*
 * Implements the command that prints the network's current status as a single line of JSON.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(name = "status", header = ["Print the status of a network as JSON"])
class Status : NetworkNameAwareCommand() {
    override fun run() {
        println(toJson(networkDb.getNetworkDeployment(name).statusGetter(name).status()))
    }
}
