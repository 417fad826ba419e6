package net.sylarel.cli

/**
 * Selects either a whole network or one node in it.
 */
abstract class NodeSelection {
    abstract val networkName: String
    abstract val nodeName: String?
    abstract fun displayString(): String
}
