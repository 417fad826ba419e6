package net.sylarel.cli

/**
 * Carries only a message, with no cause attached.
 */
class CliException(message: String) : Exception(message)
