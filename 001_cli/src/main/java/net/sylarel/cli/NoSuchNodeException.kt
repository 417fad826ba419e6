/*
 * Names both node and network, e.g. "Node bob does not exist in network choose-net".
 */
package net.sylarel.cli

class NoSuchNodeException(nodeName: String, networkName: String) :
    CliException("Node $nodeName does not exist in network $networkName")
