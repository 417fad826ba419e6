/*
 * Bundles a service's name, readiness, image name and container id as a ServiceStatus.
 */
package net.sylarel.cli

data class BootstapperStatus(
    override val name: String,
    override val isReady: Boolean,
    override val imageName: String,
    override val containerId: String
) : ServiceStatus
