/*
 * Holds a node's RPC users, read from the raw parsed YAML and turned back into maps with the same
 * keys.
 */
package net.sylarel.cli

/**
 * An RPC user of a node.
 */
data class User(val username: String, val password: String, val permissions: List<String>) {
    fun asMap(): Map<String, Any> = mapOf("username" to username, "password" to password, "permissions" to permissions)

    companion object {
        /**
         * Reads a node's "users" list; a user without permissions gets them all.
         */
        fun read(raw: Any?): List<User> {
            // A missing list gives no users; a value that isn't a list is refused.
            if (raw == null) return emptyList()
            if (raw !is List<*>) throw CliException("Expecting a list of users")
            return raw.map { user ->
                if (user !is Map<*, *> || user["username"] == null || user["password"] == null) {
                    throw CliException("Expecting username and password of each user")
                }
                // Values are stringified, so a numeric password 123 becomes "123"; a user without
                // permissions gets ["ALL"].
                User(
                    user["username"].toString(),
                    user["password"].toString(),
                    (user["permissions"] as List<*>?)?.map { it.toString() } ?: listOf("ALL")
                )
            }
        }
    }
}
