/*
 * Builds the docker-compose service entry for a node's external database, or returns null when the
 * node's database type has no external database. It creates a host directory under
 * context.home/<network>/docker_compose/tmp/<db node name>, bind-mounts it at the definition's
 * mount directory, and publishes a port from the shared port detector.
 */
package net.sylarel.cli.docker

import net.sylarel.cli.DatabaseDefinitionImpl
import net.sylarel.cli.NodeDefinition

class DockerComposeDbNodeBuilder(private val context: DockerContext) {
    fun build(node: NodeDefinition): Map<String, Any>? {
        if (node.database.type.externalDb == null) return null

        val dbVolumePath = context.home
            .resolve(node.networkName)
            .resolve("docker_compose").resolve("tmp")
            .resolve(node.dbNodeName).toAbsolutePath()
        context.createDirectory(dbVolumePath)

        val dbDefinition = DatabaseDefinitionImpl(node)
        val platformAnnotation = if (context.requiresPlatform) mapOf("platform" to "linux") else emptyMap()
        // On duplicate keys the right-hand map wins, so context.userDefinitions can replace any
        // generated entry, and the platform entry replaces both.
        return mapOf(
            "container_name" to dbDefinition.hostName,
            "image" to dbDefinition.containerImage,
            "networks" to listOf(node.networkName),
            "ports" to listOf("${context.portDetector.next()}:${node.database.port}"),
            "volumes" to listOf("$dbVolumePath:${dbDefinition.mountDir}"),
            "labels" to mapOf("type" to "db", "db-type" to node.database.type.displayName)
        ) + context.userDefinitions + platformAnnotation
    }
}
