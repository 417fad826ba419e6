/*
 * A CliException whose message is always "Invalid network name".
 */
package net.sylarel.cli

class NetworkNameException: CliException("Invalid network name")
