package net.sylarel.cli

import java.net.ServerSocket

/**
 * The ports a container listens on, with the port each uses inside its container.
 */
enum class PortType(val defaultPort: Int) {
    RPC(10201),
    AGENT(8085),
    BOOTSTRAPPER(8080),
    TOXYPROXY(8474),
    DEBUG(5005)
}

data class Port(val type: PortType, val port: Int = type.defaultPort)

/**
 * The agent port must be exposed: the agent is found through the host port that publishes it.
 */
class Ports {
    val portsToExpose = listOf(PortType.RPC, PortType.AGENT)

    fun getPortsToReport(): Collection<PortType> = portsToExpose
}

/**
 * Hands out free host ports; a port is never handed out twice by the same detector.
 */
class PortDetector {
    private val used = mutableSetOf<Int>()

    fun next(): Int {
        while (true) {
            val port = ServerSocket(0).use { it.localPort }
            if (used.add(port)) return port
        }
    }
}
