package net.sylarel.cli.command

import net.sylarel.cli.BootstrapperConfigBuilder
import net.sylarel.cli.ConfigBuilder
import net.sylarel.cli.NodeDefinition
import net.sylarel.cli.toJson

/**
 * The bootstrapper's command: its start script, then each node's config and whether it is a
 * notary, as one JSON argument keyed by node name.
 */
class BootstrapperCommandBuilder(private val configBuilder: ConfigBuilder = BootstrapperConfigBuilder()) {
    fun build(nodes: Collection<NodeDefinition>): List<String> = listOf(
        "/opt/script/start_bootstrapper.bash",
        toJson(nodes.associate { it.name to mapOf("config" to configBuilder.build(it), "notary" to it.notary) })
    )
}
