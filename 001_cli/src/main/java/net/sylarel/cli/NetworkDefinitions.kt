package net.sylarel.cli

data class NetworkDefinitions(
    val name: String,
    val nodes: Map<String, NodeDefinition>,
    val defaultVersion: String = DEFAULT_TAG,
    val defaultRegistry: String = DEFAULT_REGISTRY,
    val bootstrapper: Bootstrapper = BootstrapperImp(name, defaultRegistry, defaultVersion)
) {
    /**
     * True when any node is marked Windows, so one such node is enough to require platform
     * support.
     */
    val requiresPlatform: Boolean get() = nodes.values.any { it.isWindows }

    companion object {
        const val DEFAULT_REGISTRY = "corda"
        const val DEFAULT_TAG = "latest"
    }
}
