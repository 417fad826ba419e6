/*
 * Bootstrapper container where only networkName is required; by default it uses image
 * corda/corda-dev:latest, host name <network>-bootstrapper.
 */
package net.sylarel.cli

data class BootstrapperImp(
    override val networkName: String,
    override val imageRegistry: String = "corda",
    override val imageTag: String = "latest",
    override val name: String = "bootstrapper",
    override val port: Port = Port(PortType.BOOTSTRAPPER),
    override val imageName: String = "corda-dev",
    override val isWindows: Boolean = false
) : Bootstrapper
