/*
 * Implements the command that takes the apps off a running network's nodes, reusing the jar
 * deployer with nothing to deploy.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(name = "remove", header = ["Remove the apps from the nodes of a running network"])
class RemoveApps : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["--node"], description = ["Remove from this node only"])
    var nodeName: String? = null

    override fun run() {
        // An empty jar list means the nodes' apps are removed and nothing is uploaded.
        val details = JarsDeployerTaskDetails(
            network = nodeName?.let { NetworkAndNode(name, it) } ?: AllNodesInNetwork(name),
            jars = emptyList(),
            completionMessage = { "Apps removed from ${it.displayString()}" }
        )
        JarsDeployerFactory().createDeployer(networkDb.getNetworkDeployment(name), details).run()
    }
}
