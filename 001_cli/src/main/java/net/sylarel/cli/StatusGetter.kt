/*
 * Base of status readers; the default Ports reports RPC and AGENT only.
 */
package net.sylarel.cli

abstract class StatusGetter(val ports: Ports = Ports()) {
    abstract fun status(): NetworkStatus
}
