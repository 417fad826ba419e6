package net.sylarel.cli.command

import net.sylarel.cli.NodeDefinition
import net.sylarel.cli.toJson

/**
 * A node's command: its start script, then its name, the bootstrapper's URL and its system
 * properties as one JSON argument.
 */
class NodeCommandBuilder {
    fun build(node: NodeDefinition): List<String> = listOf(
        "/opt/script/start_node.bash",
        toJson(mapOf("name" to node.name, "bootstrapper" to node.bootstrapper.url, "systemProperties" to node.systemProperties))
    )
}
