/*
 * Implements the agent for a docker-compose network through the Docker API. The node list is
 * computed once, on first use: it finds the named network, inspects each attached container, keeps
 * those labelled corda and trims their names to node names. Each Node looks up its container
 * lazily by name to find the host port for the agent and to build docker exec and logs commands.
 * Closing the agent closes the Docker client shared with its nodes.
 */
package net.sylarel.cli.docker

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.Container
import net.sylarel.cli.Agent
import net.sylarel.cli.CliException
import net.sylarel.cli.PortType

class DockerComposeAgent(
    networkName: String,
    private val docker: DockerClient = createDockerClient()
) : Agent(networkName) {

    override val nodes: List<String> by lazy {
        // Only the first network returned for the name filter is inspected; with no match, the
        // node list is empty.
        val network = docker
                .listNetworksCmd()
                .withNameFilter(networkName)
                .exec()
                .firstOrNull()?.let {
                    docker.inspectNetworkCmd()
                            .withNetworkId(it.id)
                            .exec()
        }
        if (network != null) {
            network.containers.keys.asSequence().map {
                docker.inspectContainerCmd(it).exec()
            }.filter {
                it.config.labels?.get(DockerCompose.TYPE) == DockerCompose.CORDA
            }.map {
                val fullName = it.name
                val hasSideCar = it.config.labels?.get(DockerCompose.HAS_SIDE_CAR) == DockerCompose.TRUE
                // Example: for network net, a sidecar node's container /net-alice-actual yields
                // alice, and /net-bob yields bob. A name without the prefix is returned whole,
                // leading slash included.
                val prefix = "/$networkName-"
                if (fullName.startsWith(prefix)) {
                    val shortName = fullName.substringAfter(prefix)
                    if (hasSideCar && shortName.endsWith("-${DockerCompose.ACTUAL}")) {
                        shortName.substringBeforeLast("-${DockerCompose.ACTUAL}")
                    } else shortName
                } else fullName
            }.toList()
        } else {
            emptyList()
        }
    }

    override fun createNode(nodeName: String): AgentNode = Node(nodeName)

    inner class Node(nodeName: String) : AgentNode(nodeName) {
        private val name: String by lazy { "$networkName-$nodeName" }
        // withShowAll also matches stopped containers. If no container matches,
        // NoSuchContainerException is thrown on first access of port or containerName.
        private val container: Container by lazy {
            docker
                .listContainersCmd()
                .withNameFilter(listOf(name))
                .withShowAll(true)
                .exec()
                .firstOrNull() ?: throw NoSuchContainerException(name)
        }

        override val port: Int by lazy {
            // The agent's default private port is looked up among the container's ports. Its
            // public side is the host port, and a missing mapping raises NoAgentPort.
            container.ports.firstOrNull { it.privatePort == PortType.AGENT.defaultPort }?.publicPort
                    ?: throw NoAgentPort(nodeName)
        }

        private val containerName: String by lazy {
            // A container labelled sidecar sends shell and log commands to its paired container
            // with the actual suffix.
            if (container.labels?.get(DockerCompose.TYPE) == DockerCompose.SIDECAR) {
                "$name-${DockerCompose.ACTUAL}"
            } else {
                name
            }
        }

        override val bashCommand: String by lazy { "docker exec -it $containerName /bin/bash" }

        override val logsCommand: String by lazy { "docker logs $containerName" }

        override fun close() {}
    }

    /**
     * Node.close does nothing because nodes use this shared client, which is closed here before
     * the base class's close.
     */
    override fun close() {
        docker.close()
        super.close()
    }

    class NoSuchContainerException(name: String) : CliException("Could not find container $name")
    class NoAgentPort(name: String) : CliException("Could not find agent port of $name")

}
