/*
 * Implements the command that restarts each node the network's agent lists, or only the named one,
 * one after another.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(name = "restart", header = ["Restart the nodes of a network"])
class Restart : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["--node"], description = ["Restart only this node"])
    var nodeName: String? = null

    override fun run() {
        // use closes the agent even when a restart throws.
        networkDb.getNetworkDeployment(name).agent(name).use { agent ->
            (nodeName?.let { listOf(it) } ?: agent.nodes).forEach {
                println("Restarting $it")
                agent.node(it).restart()
            }
        }
    }
}
