package net.sylarel.cli

/**
 * Only a type with an external database gets a database container of its own.
 */
enum class DatabaseType(
    val displayName: String,
    val defaultPort: Int,
    internal val externalDb: ExternalDatabaseDefinitions?,
    val additionalSettings: Map<String, Any?> = emptyMap()
) {
    H2("h2", 0, null),
    POSTGRES(
        "postgres", 5432, ExternalDatabaseDefinitions(
            defaultVersion = "13",
            mountDir = "/var/lib/postgresql/data",
            dataSourceClassName = "org.postgresql.ds.PGSimpleDataSource",
            readyMessages = listOf("database system is ready to accept connections")
        )
    )
}
