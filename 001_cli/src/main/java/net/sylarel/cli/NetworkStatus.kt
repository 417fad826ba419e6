package net.sylarel.cli

/**
 * hasStarted is false when the network does not exist, and services is then empty.
 */
data class NetworkStatus(
    val networkName: String,
    val deployment: Deployment,
    val hasStarted: Boolean,
    val services: Collection<ServiceStatus>
)
