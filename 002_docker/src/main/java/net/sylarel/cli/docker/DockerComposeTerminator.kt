/*
 * Tears down a Docker network by name: finds it, force-removes each container attached to it,
 * removes the network and reports each step, closing the client at the end.
 */
package net.sylarel.cli.docker

import com.github.dockerjava.api.DockerClient

/**
 * Removes every container of the network, then the network.
 */
class DockerComposeTerminator(
    private val networkName: String,
    private val docker: DockerClient = createDockerClient(),
    private val reporter: (String) -> Unit = ::println
) : Runnable {
    override fun run() {
        docker.use {
            // Docker's name filter also matches parts of names, so the exact name is checked here.
            val network = docker.listNetworksCmd().withNameFilter(networkName).exec()
                .firstOrNull { it.name == networkName }
            // A missing network is only reported, so terminating twice succeeds.
            if (network == null) {
                reporter("Network $networkName does not exist")
                return
            }
            docker.inspectNetworkCmd().withNetworkId(network.id).exec().containers.orEmpty().forEach { (id, container) ->
                reporter("Removing container ${container.name}")
                docker.removeContainerCmd(id).withForce(true).exec()
            }
            docker.removeNetworkCmd(network.id).exec()
            reporter("Network $networkName removed")
        }
    }
}
