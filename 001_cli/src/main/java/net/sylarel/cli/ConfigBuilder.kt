/*
 * Contract for turning a node definition into a settings map.
 */
package net.sylarel.cli

interface ConfigBuilder {
    fun build(node: NodeDefinition): Map<String, Any?>
}
