/*
 * Turns a node definition into a bootstrapper settings map. Legal name and RPC users are always
 * set. A PostgreSQL data source is added only when the database type names an external database.
 * The type's additional settings are then merged on top.
 */
package net.sylarel.cli

class BootstrapperConfigBuilder : ConfigBuilder {
    override fun build(node: NodeDefinition): Map<String, Any?> {
        val config = mutableMapOf<String, Any?>(
            "legal_name" to node.x500,
            "rpcUsers" to node.users.map { it.asMap() }
        )
        // With no external database, the map carries no dataSourceProperties entry at all.
        if (node.database.type.externalDb != null) {
            config["dataSourceProperties"] = mapOf(
                "dataSource" to mapOf(
                    "user" to node.database.credential.username,
                    "password" to node.database.credential.password,
                    "url" to ("jdbc:postgresql://${node.dbHostName}" +
                            ":${node.database.port}" +
                            "/${node.database.name}" +
                            "?currentSchema=${node.database.schema}")
                ),
                "dataSourceClassName" to node.database.type.externalDb?.dataSourceClassName
            )
        }
        // Map plus map: keys in additionalSettings replace same-named keys built above.
        return config + node.database.type.additionalSettings
    }
}
