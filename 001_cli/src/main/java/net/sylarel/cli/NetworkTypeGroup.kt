package net.sylarel.cli

/**
 * The names of the networks configured with one deployment type.
 */
data class NetworkTypeGroup(val type: String, val contents: List<String>)
