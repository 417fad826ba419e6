/*
 * Implements the command that uploads jars to the nodes of a running network: its options become a
 * JarsDeployerTaskDetails, which a deployer built for the network's stored deployment then runs.
 */
package net.sylarel.cli

import java.io.File
import picocli.CommandLine

@CommandLine.Command(name = "deploy", header = ["Deploy jars to the nodes of a running network"])
class DeployApps : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["--node"], description = ["Deploy to this node only"])
    var nodeName: String? = null

    @CommandLine.Option(names = ["--corda-jar"], description = ["Upload the jar as the node's own jar"])
    var cordaJar = false

    @CommandLine.Option(names = ["--skip-notaries"], description = ["Leave the notaries alone"])
    var skipNotaries = false

    @CommandLine.Parameters(paramLabel = "<jar>", arity = "1..*", description = ["The jars to deploy"])
    lateinit var jars: List<File>

    override fun run() {
        // With --node the task targets that one node, else the whole network; each jar keeps its
        // own file name as its target name.
        val details = JarsDeployerTaskDetails(
            network = nodeName?.let { NetworkAndNode(name, it) } ?: AllNodesInNetwork(name),
            jars = jars.map { JarFileToCopy(it.toPath(), it.name) },
            completionMessage = { "Apps deployed to ${it.displayString()}" },
            cordaJar = cordaJar,
            skipNotaries = skipNotaries
        )
        JarsDeployerFactory().createDeployer(networkDb.getNetworkDeployment(name), details).run()
    }
}
