/*
 * A CliException whose message says that the given network is not yet configured.
 */
package net.sylarel.cli

class NetworkNotConfiguredException(name: String) : CliException("Network $name has not yet been configured")
