/*
 * Settings for an external database; every field defaults to empty.
 */
package net.sylarel.cli

internal data class ExternalDatabaseDefinitions(
    val defaultVersion: String = "",
    val mountDir: String = "",
    val dataSourceClassName: String = "",
    val readyMessages: Collection<String> = emptyList()
)
