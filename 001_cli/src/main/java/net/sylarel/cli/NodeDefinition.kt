package net.sylarel.cli

/**
 * A node's container; its name is the node name, so its host name is <network>-<node>.
 */
interface NodeDefinition : Container {
    val nodeName: String get() = name
    val x500: String
    val bootstrapper: Bootstrapper
    val users: Collection<User>
    val database: Database
    val notary: Boolean
    val debugEnable: Boolean
    val withProxySidecar: Boolean
    val environmentVariables: Map<String, String>
    val systemProperties: Map<String, String>
    val dbNodeName get() = "$name-db"
    val dbHostName get() = "$networkName-$dbNodeName"
}

/**
 * The node runs the bootstrapper's image, from its own registry and tag.
 */
data class NodeDefinitionImp(
    override val name: String,
    override val networkName: String,
    override val x500: String,
    override val bootstrapper: Bootstrapper,
    override val imageRegistry: String,
    override val imageTag: String,
    override val users: Collection<User>,
    override val database: Database,
    val notaryConfig: Boolean,
    override val debugEnable: Boolean,
    val proxyEnabled: Boolean,
    override val environmentVariables: Map<String, String>,
    override val systemProperties: Map<String, String>,
    override val isWindows: Boolean
) : NodeDefinition {
    override val imageName get() = bootstrapper.imageName
    override val notary get() = notaryConfig
    override val withProxySidecar get() = proxyEnabled
}
