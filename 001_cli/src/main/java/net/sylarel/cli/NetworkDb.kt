/*
 * Keeps a YAML map from network name to deployment type in a file under the home directory, and
 * finds Deployment implementations through ServiceLoader by their name(). The constructor creates
 * the parent directory and an empty map file if they are missing, so later methods can read the
 * file directly. Each change reads the whole map, alters one key and rewrites the file. Names
 * passed in are checked against validName.
 */
package net.sylarel.cli

import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import kotlin.streams.asSequence
import org.yaml.snakeyaml.Yaml

class NetworkDb(
        private val home: Path = home(),
        private val dbFile: Path = home.resolve("network.yaml"),
        private val yaml: Yaml = createYaml(),
        private val reporter: (String) -> Unit = ::println,
        private val deploymentsLoader: () -> ServiceLoader<Deployment> = { ServiceLoader.load(Deployment::class.java) }){
    init {
        Files.createDirectories(dbFile.parent)

        if (!Files.exists(dbFile)) {
            write(yaml, dbFile, emptyMap())
        }
    }

    // Built on first access and keyed by each deployment's name(); if two deployments share a
    // name, toMap keeps the one loaded last.
    val deployments : Map<String, Deployment> by lazy { deploymentsLoader().stream().asSequence().map { it.get() }.map { it.name() to it }.toMap() }

    fun updateNetworkType(networkName: String, type: String) {
        validateNetworkName(networkName)
        val previousData = read(yaml, dbFile)
        // Adding the pair replaces any type already stored for that name, so this call both
        // creates and reconfigures a network.
        val newData = previousData + (networkName to type)
        write(yaml, dbFile, newData)
    }

    fun getNetworkDeployment(networkName: String): Deployment {
        val type = getNetworkType(networkName)
        // A type stored in the file that matches no loaded deployment is reported as the network
        // not being configured.
        return deployments[type] ?: throw NetworkNotConfiguredException(networkName)
    }

    fun getNetworkType(networkName: String): String {
        validateNetworkName(networkName)
        val data = read(yaml, dbFile)
        if (!data.containsKey(networkName)) {
            throw NetworkNotConfiguredException(networkName)
        }

        return data[networkName] as String
    }

    fun getNetworks(): List<NetworkTypeGroup> {
        // Inverts the name-to-type map by grouping entries on their type, e.g. {a: x, b: x, c: y}
        // becomes x -> [a, b] and y -> [c].
        return read(yaml, dbFile)
                .entries
                .groupBy { it.value }
                .map {
                    // Group keys are the network types; a non-string type is rejected
                    val deployment = (it.key as? String)?.let { type ->
                        deployments[type] ?: throw NetworkNotConfiguredException(type)
                    } ?: throw NetworkTypeException()
                    NetworkTypeGroup(deployment.name(), it.value.map {
                        if (it.key.isBlank()) throw NetworkNameException()
                        it.key
                    })
                }
    }

    fun reset(networkName: String) {
        validateNetworkName(networkName)

        println("Deleting local files for $networkName...")
        // Deletes only the network's directory under home and keeps its entry in the YAML map;
        // forget is what removes the entry.
        if(home.resolve(networkName).toFile().exists()) {
            home.resolve(networkName).toFile().deleteRecursively()
        }
        else {
            reporter("The network has no local files, skipping...")
        }


    }

    fun forget(networkName: String) {
        println("Deleting $networkName configuration")
        val previousData = read(yaml, dbFile)
        validateNetworkName(networkName)

        if(!previousData.keys.contains(networkName)) {
            throw NoSuchNetworkException()
        }

        val newData = previousData - networkName
        write(yaml, dbFile, newData)
    }

    companion object {
        /**
         * Needs at least one character, and the first may not be a dot: "dev.1" passes, while
         * ".dev" and "Dev" fail.
         */
        private val validName = "[a-z0-9-][a-z0-9-.]*".toRegex()

        private fun validateNetworkName(networkName: String) {
            if (!validName.matches(networkName)) {
                throw InvalidNetworkName(networkName)
            }
        }
    }

    class InvalidNetworkName(networkName: String) : CliException(
            "Network name: $networkName is invalid.\n" +
                    "Please use only lowercase letters('a' - 'z'), digits ('0' - '9') hyphen (-) and dot (.)")
}
