/*
 * Base exception for command-line errors that carries only a message.
 */
package net.sylarel.cli

open class CliException(message: String) : Exception(message)
