/*
 * Turns a node's raw "database" map into settings, filling each missing key from the defaults of
 * the chosen type, and describes the container that runs an external database. read settles the
 * type first, because the type decides the default port; a Database built from that type then
 * supplies every other default. The container takes its image name from the type's display name,
 * and its tag and mount directory from the type's external definition.
 */
package net.sylarel.cli

data class Credential(val username: String, val password: String)

/**
 * A node's database; the embedded type is the default.
 */
data class Database(
    val type: DatabaseType = DatabaseType.H2,
    val port: Int = type.defaultPort,
    val name: String = "node",
    val schema: String = "public",
    val credential: Credential = Credential("user", "password")
) {
    companion object {
        /**
         * Reads a node's "database" map; the type is given by its display name.
         */
        fun read(raw: Any?): Database {
            // No map at all means the embedded H2 defaults; anything other than a map is refused.
            if (raw == null) return Database()
            if (raw !is Map<*, *>) throw CliException("Expecting database details")
            val typeName = raw["type"]?.toString() ?: DatabaseType.H2.displayName
            // Case is ignored, so "Postgres" selects POSTGRES; a name matching none throws with
            // the list of display names.
            val type = DatabaseType.values().firstOrNull { it.displayName.equals(typeName, ignoreCase = true) }
                ?: throw CliException("Unknown database type $typeName, must be one of ${DatabaseType.values().map { it.displayName }}")
            val defaults = Database(type)
            return Database(
                type,
                (raw["port"] as Int?) ?: defaults.port,
                raw["name"]?.toString() ?: defaults.name,
                raw["schema"]?.toString() ?: defaults.schema,
                Credential(
                    raw["username"]?.toString() ?: defaults.credential.username,
                    raw["password"]?.toString() ?: defaults.credential.password
                )
            )
        }
    }
}

/**
 * The container of a node's external database; its host name is the node's dbHostName.
 */
class DatabaseDefinitionImpl(node: NodeDefinition) : Container {
    private val externalDb = node.database.type.externalDb!!
    override val name = node.dbNodeName
    override val networkName = node.networkName
    override val imageRegistry = "library"
    override val imageName = node.database.type.displayName
    override val imageTag = externalDb.defaultVersion
    override val isWindows = false
    val mountDir = externalDb.mountDir
}
