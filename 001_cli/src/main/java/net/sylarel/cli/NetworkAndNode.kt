/*
 * Selects one node by network and node name, displayed as network/node.
 */
package net.sylarel.cli

data class NetworkAndNode(override val networkName: String, override val nodeName: String) : NodeSelection() {
    override fun displayString(): String {
        return "Node $networkName/$nodeName"
    }
}
