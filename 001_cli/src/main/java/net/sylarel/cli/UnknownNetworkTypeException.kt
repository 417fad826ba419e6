/*
 * Names the rejected network type in its message, e.g. "swarm".
 */
package net.sylarel.cli

class UnknownNetworkTypeException(type: String) : CliException("Unknown network type: $type")
