/*
 * Implements the command that reads a network definition file for the network's configured type
 * and prints what its deployer produces as YAML documents.
 */
package net.sylarel.cli

import java.io.File
import picocli.CommandLine

@CommandLine.Command(
    name = "deploy",
    header = ["Print the deployment of a network, for docker-compose a compose file"]
)
class DeployNetwork : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["-f", "--file"], required = true, description = ["The network definition file"])
    lateinit var file: File

    @CommandLine.Option(names = ["-t", "--tag"], description = ["The image tag, overriding the file's"])
    var tag: String? = null

    @CommandLine.Option(names = ["-r", "--registry"], description = ["The image registry, overriding the file's"])
    var registry: String? = null

    override fun run() {
        val deployment = networkDb.getNetworkDeployment(name)
        val yaml = createYaml()
        val definitions = yaml.readNetworkDefinition(name, deployment.name(), tag, registry, file.toPath())
        // A fresh PortDetector serves this one deploy, so the host ports it hands out differ from
        // each other; dumpAll writes each produced object as its own YAML document.
        println(yaml.dumpAll(deployment.networkDeployer(definitions, PortDetector()).deploy().iterator()))
    }
}
