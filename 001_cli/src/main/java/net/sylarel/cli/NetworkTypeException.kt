/*
 * Signals a network configuration whose stored type is invalid.
 */
package net.sylarel.cli

class NetworkTypeException : CliException("Invalid network type in the network configuration")
