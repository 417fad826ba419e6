/*
 * Signals a network definition with no nodes, e.g. "nodes: {}".
 */
package net.sylarel.cli

class NoNodesException : CliException("The network definition has no nodes")
