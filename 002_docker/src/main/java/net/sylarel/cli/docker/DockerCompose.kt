/*
 * Registers docker-compose as a Deployment. It supplies the names that select it and hands out
 * compose-specific deployer, status, terminator and agent objects bound to a network name; it
 * provides no port forwarder. The companion constants are container label keys and values shared
 * with those classes, such as the agent, which filters and renames containers by them.
 */
package net.sylarel.cli.docker

import com.fasterxml.jackson.annotation.JsonValue
import net.sylarel.cli.Deployment
import net.sylarel.cli.NetworkDefinitions
import net.sylarel.cli.PortDetector

class DockerCompose : Deployment {
    companion object {
        const val TYPE = "type"
        const val CORDA = "corda"
        const val SIDECAR = "sidecar"
        const val HAS_SIDE_CAR = "hasSidecar"
        const val BOOTSTRAPPER = "bootstrapper"
        const val TRUE = "true"
        const val X500 = "x500"
        const val ACTUAL = "actual"
        const val DB_TYPE = "db-type"
    }

    override val displayNames = listOf(
        "docker-compose",
        "dockercompose",
        "docker_compose"
    )

    /**
     * Advertises that images built locally can be used directly by this deployment.
     */
    override val canReadLocalImage: Boolean = true

    override fun networkDeployer(networkDefinitions: NetworkDefinitions, portDetector: PortDetector) =
        DockerComposeNetworkDeployer(networkDefinitions, portDetector)

    override fun statusGetter(networkName: String) = DockerComposeNetworkStatus(networkName, this)

    override fun terminator(networkName: String) = DockerComposeTerminator(networkName)

    /**
     * Always null: this deployment type has no port forwarder.
     */
    override fun forwarder(networkName: String) = null

    override fun agent(network: String) = DockerComposeAgent(network)

    @JsonValue
    override fun name() = super.name()
}
