/*
 * Defines the status records of a network's containers, which a status getter returns and the
 * status command prints as JSON; node, database and proxy sidecar each add their own fields to the
 * common four.
 */
package net.sylarel.cli

/**
 * Status of one container of a network.
 */
interface ServiceStatus {
    /**
     * A sidecar's name can equal that of the service it proxies, as the tests show; proxiedService
     * tells them apart.
     */
    val name: String
    val isReady: Boolean
    val imageName: String
    val containerId: String
}

data class NodeStatus(
    override val name: String,
    override val isReady: Boolean,
    val ports: Map<PortType, Int>,
    override val imageName: String,
    override val containerId: String,
    val x500: String,
    val agentStatus: Map<String, Any>,
    val cpiStatus: Map<String, Map<String, Any>>,
    val isNotary: Boolean
) : ServiceStatus

data class DatabaseStatus(
    override val name: String,
    override val isReady: Boolean,
    val publicPort: Int,
    val type: String,
    override val imageName: String,
    override val containerId: String
) : ServiceStatus

data class ProxySidecarStatus(
    override val name: String,
    override val imageName: String,
    override val containerId: String,
    override val isReady: Boolean,
    val proxiedService: String,
    val proxyPort: Int
) : ServiceStatus
