/*
 * Prints each network type from the network database, then that type's network names underneath as
 * indented dash lines.
 */
package net.sylarel.cli

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(name = "list",
         aliases = ["ls"],
         header = ["List available networks"])
class ListCommand(private val networkDb: NetworkDb = NetworkDb()) : Runnable {
    @Mixin
    lateinit var helper: Helper

    override fun run() {
        println("Available networks:")
        networkDb.getNetworks().forEach {
            println(it.type)
            // Each network name becomes its own " - name" line.
            println(it.contents.joinToString("\n") {" - $it"} )
        }
    }
}
