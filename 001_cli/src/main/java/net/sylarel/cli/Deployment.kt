package net.sylarel.cli

/**
 * A way of running networks, found through [java.util.ServiceLoader].
 */
interface Deployment {
    val displayNames: List<String>
    val canReadLocalImage: Boolean

    fun networkDeployer(networkDefinitions: NetworkDefinitions, portDetector: PortDetector): NetworkDeployer
    fun statusGetter(networkName: String): StatusGetter
    fun terminator(networkName: String): Runnable

    /**
     * Null when the deployment publishes its ports on the host without a forwarder.
     */
    fun forwarder(networkName: String): Runnable?
    fun agent(network: String): Agent

    /**
     * The name the deployment is stored and checked under: its first display name.
     */
    fun name(): String = displayNames.first()
}
