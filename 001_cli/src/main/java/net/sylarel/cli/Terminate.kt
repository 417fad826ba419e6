/*
 * Implements the command that removes a network's containers and the network itself, then
 * optionally deletes its local files and forgets its configuration.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(name = "terminate", header = ["Remove the containers and the network"])
class Terminate : NetworkNameAwareCommand() {
    @CommandLine.Option(names = ["--delete-files"], description = ["Also delete the network's local files"])
    var deleteFiles = false

    @CommandLine.Option(names = ["--forget"], description = ["Also forget the network's configuration"])
    var forget = false

    override fun run() {
        networkDb.getNetworkDeployment(name).terminator(name).run()
        // File deletion and forgetting run only after the terminator returns, and in this order.
        if (deleteFiles) networkDb.reset(name)
        if (forget) networkDb.forget(name)
    }
}
