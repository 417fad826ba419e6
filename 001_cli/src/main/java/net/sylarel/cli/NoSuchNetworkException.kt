/*
 * Signals a network name without stored configuration, e.g. on forget.
 */
package net.sylarel.cli

class NoSuchNetworkException : CliException("No such network has been configured")
