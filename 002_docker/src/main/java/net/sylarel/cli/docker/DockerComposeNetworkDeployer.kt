/*
 * Assembles a docker-compose document with one service per node, one bootstrapper service, one
 * service per external database, and one network named after the network definition. deploy calls
 * buildService, which builds the node services, then the bootstrapper, then the databases. A node
 * or database can be split into an "-actual" container and a "-proxy" sidecar. Every published
 * host port comes from context.portDetector.next(), so each call advances that shared detector,
 * and bind-mount directories are created under context.home/<network>/docker_compose/tmp.
 */
package net.sylarel.cli.docker

import java.nio.file.Path
import net.sylarel.cli.NetworkDefinitions
import net.sylarel.cli.NetworkDeployer
import net.sylarel.cli.NodeDefinition
import net.sylarel.cli.PortDetector
import net.sylarel.cli.PortType
import net.sylarel.cli.toJson
import net.sylarel.cli.command.BootstrapperCommandBuilder
import net.sylarel.cli.command.NodeCommandBuilder

class DockerComposeNetworkDeployer(
    networkDefinitions: NetworkDefinitions,
    portDetector: PortDetector,
    private val context: DockerContext = DockerContext(portDetector, networkDefinitions.requiresPlatform),
    private val bootstrapperCommandBuilder: BootstrapperCommandBuilder = BootstrapperCommandBuilder(),
    private val dbNodeBuilder: DockerComposeDbNodeBuilder = DockerComposeDbNodeBuilder(context),
    private val nodeCommandBuilder: NodeCommandBuilder = NodeCommandBuilder()
) : NetworkDeployer(networkDefinitions) {

    /**
     * The list holds exactly one map, whose keys become the top level of the compose file.
     */
    override fun deploy(): List<Map<String, Any>> {
        return listOf(
            mapOf(
                "version" to "3",
                "services" to buildService(),
                "networks" to buildNetworks()
            )
        )
    }

    /**
     * The directory is created before its path is handed to a bind mount, so the mount source
     * exists when compose starts the service.
     */
    private fun volumePathBuilder(name: String): Path {
        val volume =
            context.home.resolve(networkDefinitions.name).resolve("docker_compose").resolve("tmp").resolve(name)
                .toAbsolutePath()
        context.createDirectory(volume)
        return volume
    }

    private fun buildService(): Map<String, Any> {
        val nodes = networkDefinitions.nodes.values

        val actualNodes = nodes.flatMap { node ->
            splitToActualAndSidecar(node.withProxySidecar, node.nodeName, buildNode(node), node.imageRegistry)
        }
        val bootstrapper = networkDefinitions.bootstrapper.name to bootstrapper()
        // A null result means the node has no external database, so that node contributes no
        // database service.
        val dbs = nodes.flatMap { node ->
            val container = dbNodeBuilder.build(node)
            if (container != null) {
                splitToActualAndSidecar(
                    node.withProxySidecar,
                    node.dbNodeName,
                    container,
                    node.imageRegistry
                )
            } else {
                emptyList()
            }
        }

        // toMap keeps the last pair for a repeated key, so a bootstrapper or database key equal to
        // a node key would replace the node service.
        return (actualNodes + bootstrapper + dbs).toMap()
    }

    /**
     *    Splits a service into the actual container and a toxiproxy sidecar
     *    that takes over its container name and published ports.
     */

    fun splitToActualAndSidecar(
        withSideCar: Boolean,
        internalName: String,
        service: Map<String, Any>,
        imageRegistry: String
    ): List<Pair<String, Map<String, Any>>> {
        // Without a sidecar the service is returned unchanged under its internal name.
        if (!withSideCar) return listOf(internalName to service)

        // A missing or non-string container_name becomes "", which gives names such as "-actual".
        val containerName = (service["container_name"] as? String) ?: ""
        // for each port in list ( 1111:2222), e.g port = "1111:2222"
        val ports = (service["ports"] as? List<*>)
            .orEmpty().filterIsInstance<String>()
        val labels = (service["labels"] as? Map<String, Any>).orEmpty() + ("hasSidecar" to "true")
        // The actual container drops its published ports, so only the sidecar exposes them on the
        // host, and it is renamed so the sidecar can take the original name.
        val actual = service +
                ("container_name" to "${containerName}-actual") +
                ("labels" to labels) +
                ("ports" to emptyList<String>())

        // For example, "30001:5432" splits into ["30001", "5432"], and index 1 is used as the
        // container port. An entry without a colon throws when index 1 is read.
        val portParts = ports.map {
            it.split(":")
        }

        // if local already listen 1111:2222 and container listens 2222
        // corda with toxyproxy container listens 2222:2222

        val portNumbers = portParts.map { it[1] }
        // Continuing the example, with container name "db" this produces "port5432" -> {listen
        // "db-actual:5432", publish "5432"}, so the proxy forwards traffic arriving on 5432 to the
        // actual container.
        val portEntries = portNumbers.map {
            "port$it" to mapOf(
                "listen" to "${containerName}-actual:$it",
                "publish" to it
            )
        }
        // The port map is serialised to JSON and passed as the second argument of the sidecar's
        // start script.
        val sideCarArguments = toJson(portEntries.toMap())
        val platformAnnotation = if (context.requiresPlatform) mapOf("platform" to "linux") else emptyMap()

        // The sidecar keeps the original host port mappings and adds one more host port mapped to
        // the default port of PortType.TOXYPROXY. It depends on the "-actual" service, so compose
        // starts the real container first.
        val sideCarService = mapOf(
            "container_name" to containerName,
            "image" to "${imageRegistry}/corda-toxiproxy:latest",
            "command" to listOf("/opt/script/start_proxy.bash", sideCarArguments),
            "networks" to listOf(networkDefinitions.name),
            "depends_on" to listOf("${internalName}-actual"),
            "ports" to ports + "${context.portDetector.next()}:${PortType.TOXYPROXY.defaultPort}",
            "labels" to mapOf("type" to "sidecar", "actual" to "$containerName-actual")
        ) + platformAnnotation

        // These keys are what buildNode uses in depends_on, for example "<db node name>-proxy".
        return listOf(
            "${internalName}-actual" to actual,
            "${internalName}-proxy" to sideCarService
        )
    }


    /**
     * The bootstrapper command is built from all node definitions, and its host directory is
     * bind-mounted at /opt/nodes/. User definitions and then the platform entry override the
     * generated keys.
     */
    fun bootstrapper(): Map<String, Any> {
        val platformAnnotation = if (context.requiresPlatform) mapOf("platform" to "linux") else emptyMap()
        return mapOf(
            "container_name" to networkDefinitions.bootstrapper.hostName,
            "image" to networkDefinitions.bootstrapper.containerImage,
            "networks" to listOf(networkDefinitions.name),
            "command" to bootstrapperCommandBuilder.build(networkDefinitions.nodes.values),
            "environment" to mapOf("NODE_BOOTSTRAPPER_TIMEOUT" to "20"),
            "labels" to mapOf("type" to "bootstrapper"),
            "volumes" to listOf(
                mapOf(
                    "source" to volumePathBuilder(networkDefinitions.bootstrapper.name).toString(),
                    "target" to "/opt/nodes/",
                    "type" to "bind"
                )
            )
        ) + context.userDefinitions + platformAnnotation
    }

    private fun buildNetworks(): Map<String, Any> {
        return mapOf(networkDefinitions.name to mapOf("name" to networkDefinitions.name))
    }

    private fun buildNode(node: NodeDefinition): Map<String, Any> {
        // Every node depends on the "bootstrapper" service key, and on its database service if one
        // exists.
        val dependencies = mutableListOf("bootstrapper")
        if (node.database.type.externalDb != null) {
            // With a sidecar the database's service key is "<dbNodeName>-proxy", matching the key
            // splitToActualAndSidecar returns.
            if (node.withProxySidecar) {
                dependencies += "${node.dbNodeName}-proxy"
            } else {
                dependencies += node.dbNodeName
            }
        }

        // do not add key:value in labels if node is not notary
        val notaryMap = if (node.notary) mapOf("notary" to "true") else emptyMap()
        // The platform is chosen from isWindows, but it is only added to the service when
        // context.requiresPlatform is true.
        val platformAnnotation = if (node.isWindows) {
            mapOf("platform" to "windows")
        } else {
            mapOf("platform" to "linux")
        }
        // The mount target depends on the node's platform, and ports are drawn from the detector
        // once per exposed port type.
        val standardConfiguration = mapOf(
            "container_name" to node.hostName,
            "image" to node.containerImage,
            "command" to nodeCommandBuilder.build(node),
            "networks" to listOf(networkDefinitions.name),
            "depends_on" to dependencies,
            "ports" to getNodePorts(),
            "labels" to mapOf("type" to "corda", "x500" to node.x500) + notaryMap,
            "environment" to node.environmentVariables,
            "volumes" to listOf(
                mapOf(
                    "source" to volumePathBuilder(node.name).toString(),
                    "target" to if (node.isWindows) "C:/opt/nodes/" else "/opt/nodes/",
                    "type" to "bind"
                )
            )
        ) + context.userDefinitions +
                if (context.requiresPlatform) platformAnnotation else emptyMap()

        // Debug configuration is applied after user definitions are merged, so its environment and
        // ports entries override them.
        return if (node.debugEnable) addDebugConfigToNodeDefinitions(standardConfiguration) else standardConfiguration
    }

    private fun addDebugConfigToNodeDefinitions(definitions: Map<String, Any>): Map<String, Any> {
        // The same number is used on both sides, so if next() returns 5005 the mapping is
        // "5005:5005" and CORDA_DEBUG_PORT is "5005".
        val debugPort = context.portDetector.next()
        val environmentConfiguration =
            definitions["environment"] as Map<String, Any> +
                    ("CORDA_DEBUG_PORT" to debugPort.toString())
        val portConfiguration = definitions["ports"] as List<String> +
                "$debugPort:$debugPort"

        return definitions +
                ("environment" to environmentConfiguration) +
                ("ports" to portConfiguration)
    }

    /**
     * Each entry of ports.portsToExpose becomes "<next host port>:<default port>", so a call
     * consumes one detector port per exposed type.
     */
    private fun getNodePorts(): List<String> {
        return ports.portsToExpose.map { "${context.portDetector.next()}:${it.defaultPort}" }
    }
}
