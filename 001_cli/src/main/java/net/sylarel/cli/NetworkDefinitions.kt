/*
 * Turns a YAML network file into a NetworkDefinitions value. readNetworkDefinition reads the raw
 * map, settles the image tag and registry, then builds one NodeDefinitionImp for each entry under
 * "nodes". Before a node is built, its network-qualified name is checked against the limits for
 * the chosen deployment type, and the helper extensions check its environment variables and system
 * properties. One bootstrapper, built from the settled registry and tag, is shared by every node
 * and by the result.
 */
package net.sylarel.cli

import java.nio.file.Path
import org.yaml.snakeyaml.Yaml

data class NetworkDefinitions(
    val name: String,
    val nodes: Map<String, NodeDefinition>,
    val defaultVersion: String = DEFAULT_TAG,
    val defaultRegistry: String = DEFAULT_REGISTRY,
    val bootstrapper: Bootstrapper = BootstrapperImp(name, defaultRegistry, defaultVersion)
) {
    /**
     * True when at least one node is a Windows node; with no nodes it is false.
     */
    val requiresPlatform: Boolean get() = nodes.values.any { it.isWindows }

    companion object {
        const val DEFAULT_REGISTRY = "corda"
        const val DEFAULT_TAG = "latest"
    }
}

fun defaultX500Name(name: String) = "O=$name, L=London, C=GB"

/**
 * Anything that is not a map, null included, gives an empty map; null values become the string
 * "null".
 */
fun toStringMap(value: Any?): Map<String, String> =
    if (value !is Map<*, *>) emptyMap() else value.map { (k, v) -> k.toString() to v.toString() }.toMap()

fun Map<*, *>.environmentVariables(): Map<String, String> {
    // A name must start with a letter, followed only by letters, digits or underscores:
    // "JAVA_OPTS" passes, while "1X" and "MY-VAR" throw.
    val validVariableName = Regex("[a-zA-Z][a-zA-Z0-9_]*")
    val map = toStringMap(this["environment_variables"])
    for ((key, _) in map) {
        if (!validVariableName.matches(key)) {
            throw CliException("Invalid variable name $key")
        }
    }
    return map
}

fun Map<*, *>.systemProperties(): Map<String, String> {
    val map = toStringMap(this["system_properties"])
    for ((key, value ) in map) {
        // Blank keys and any '=' in the key or the value are rejected; an empty value is allowed.
        if (key.contains('=') || value.contains('=') || key.isBlank()) {
            throw CliException("Invalid system property $key = $value")
        }
    }
    return map
}

fun validateFullName(networkName: String, containerName: String, fullNameRegex: Regex, maxLength: Int) {
    val fullyQualifiedName = "$networkName-$containerName"
    // Length is checked before the pattern; for example, network "net" and container "alice" give
    // "net-alice", which is 9 characters.
    if (fullyQualifiedName.length > maxLength) {
        throw FullNameTooLongException(fullyQualifiedName, maxLength)
    }
    if (!fullNameRegex.matches(fullyQualifiedName)) {
        throw InvalidFullNameException(fullyQualifiedName, fullNameRegex.toString())
    }
}

fun Yaml.readNetworkDefinition(
    name: String,
    type: String,
    setContainerImageTag: String?,
    setContainerRegistry: String?,
    file: Path,
    loader: ClassLoader = ClassLoader.getSystemClassLoader()
): NetworkDefinitions {
    val rawData = read(this, file)
    // Precedence is the argument, then the file's top-level "tag", then "latest"; with a null
    // argument and tag "4.8" in the file, "4.8" is chosen.
    val selectedContainerImageTag = setContainerImageTag ?: (rawData["tag"] as String?) ?: NetworkDefinitions.DEFAULT_TAG
    val selectedContainerRegistry = setContainerRegistry ?: (rawData["registry"] as String?) ?: NetworkDefinitions.DEFAULT_REGISTRY
    val bootstrapper = BootstrapperImp(name, selectedContainerRegistry, selectedContainerImageTag)
    val nodes = mutableMapOf<String, NodeDefinition>().apply {
        (rawData["nodes"] as Map<*, *>?)?.forEach { (key, rawValue) ->
            val value = rawValue ?: emptyMap<String, Any>()
            if (key !is String) {
                throw CliException("Expecting node name as String")
            }
            if(value !is Map<*, *>) {
                throw CliException("Expecting node details for $key")
            }
            // The type is checked only while iterating nodes, so an unknown type goes unnoticed
            // when "nodes" is missing or empty.
            when (type) {
                "docker-compose" -> validateFullName(name, key, Regex(Constraints.dockerContainerNameTest), Constraints.dockerFullNameMaxLength)
                "k8s" -> validateFullName(name, key, Regex(Constraints.kubernetesPodNameTest), Constraints.kubernetesFullNameMaxLength)
                else -> throw UnknownNetworkTypeException(type)
            }
            // A node-level tag or registry overrides the network-level one for that node only; the
            // shared bootstrapper keeps the network-level values.
            val tag: String = value["tag"] as String? ?: selectedContainerImageTag
            val registry: String = value["registry"] as String? ?: selectedContainerRegistry
            val database = Database.read(value["database"])
            val x500 = value["x500"] as String? ?: defaultX500Name(key)
            val notary = value["notary"] as Boolean? ?: false
            val debugEnable = value["debug"] as Boolean? ?: false
            // Proxy can only be turned on if a "featureToggle/proxy" resource is found through the
            // loader; otherwise a node's "proxy: true" is ignored.
            val proxyFeatureToggle = loader.resources("featureToggle/proxy").findAny().isPresent
            val proxy = proxyFeatureToggle && (value["proxy"] as Boolean? ?: false)
            val windows = value["windows"] as Boolean? ?: false
            val users = User.read(value["users"])
            val environmentVariables = value.environmentVariables()
            val systemProperties = value.systemProperties()
            this[key] = NodeDefinitionImp(
                key,
                name,
                x500,
                bootstrapper,
                registry,
                tag,
                users = users,
                database = database,
                notaryConfig = notary,
                debugEnable = debugEnable,
                proxyEnabled = proxy,
                environmentVariables = environmentVariables,
                systemProperties = systemProperties,
                isWindows = windows
            )
        }
    }
    // A "nodes" key with no entries is an error, but a file with no "nodes" key at all yields a
    // network with zero nodes.
    if (rawData["nodes"] != null && nodes.isEmpty()) {
        throw NoNodesException()
    }
    return NetworkDefinitions(name, nodes, selectedContainerImageTag, selectedContainerRegistry, bootstrapper)
}
