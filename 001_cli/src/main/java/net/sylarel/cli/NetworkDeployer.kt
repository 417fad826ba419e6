/*
 * Base class that holds network definitions and ports; subclasses implement deploy, which returns
 * a list of maps.
 */
package net.sylarel.cli

abstract class NetworkDeployer(val networkDefinitions: NetworkDefinitions, val ports: Ports = Ports()) {

    abstract fun deploy(): List<Map<String, Any>>
}
