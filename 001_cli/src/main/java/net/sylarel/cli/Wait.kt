/*
 * Implements the command that polls the network's status every two seconds until it has started
 * with every service ready, and fails once the timeout has passed.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(name = "wait", header = ["Wait until every service of a network is ready"])
class Wait : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["-t", "--timeout"], description = ["Seconds to wait before giving up (default: \${DEFAULT-VALUE})"])
    var timeout: Long = 300

    override fun run() {
        val deployment = networkDb.getNetworkDeployment(name)
        // The default of 300 seconds puts the deadline 300000 ms ahead.
        val deadline = System.currentTimeMillis() + timeout * 1000
        while (true) {
            // A new status getter each time, as one reads the network only once.
            val status = deployment.statusGetter(name).status()
            // hasStarted is needed because all() on an empty service list is true.
            if (status.hasStarted && status.services.all { it.isReady }) {
                println("Network $name is ready")
                return
            }
            if (System.currentTimeMillis() >= deadline) {
                throw CliException("Network $name was not ready after $timeout seconds")
            }
            Thread.sleep(2000)
        }
    }
}
