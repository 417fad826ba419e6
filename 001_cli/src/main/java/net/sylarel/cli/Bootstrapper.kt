/*
 * Adds a port to a container and derives its HTTP address from hostName and that port.
 */
package net.sylarel.cli

interface Bootstrapper : Container {
    val port: Port
    val url get() = "http://$hostName:${port.port}/"
}
