package net.sylarel.cli

/**
 * Represents all nodes in a network.
 *
 * @property networkName The name of the network.
 * @constructor Creates a new instance of the [AllNodesInNetwork] class.
 */
data class AllNodesInNetwork(
    override val networkName: String
) : NodeSelection() {
    /**
     * The name of the node.
     * This is null because this class represents all nodes in the network.
     */
    override val nodeName: String? = null

    /**
     * A string representation of the node.
     * This is "Network" followed by the name of the network.
     */
    override fun displayString(): String = "Network $networkName"
}
