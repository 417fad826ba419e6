/*
 * Picocli subcommand that sets a network's deployment type. It matches the argument
 * case-insensitively against each deployment's display names and stores that deployment's name for
 * the network. Shell completion offers the deployment keys. An unknown type raises a
 * TypeConversionException that lists the valid keys.
 */
package net.sylarel.cli

import picocli.CommandLine

@CommandLine.Command(
    name = "configure",
    aliases = ["config", "conf"],
    header = ["Configure a node or network"]
)
class Config(
    private val networkDb: NetworkDb = NetworkDb()
) : Runnable {

    /*
    Help commands
    */
    @CommandLine.Mixin
    lateinit var helper: Helper

    @CommandLine.Parameters(
        description = ["The type of the deployment values: \${COMPLETION-CANDIDATES}"],
        completionCandidates = DeploymentCandidates::class
    )
    lateinit var deploymentType: String

    @CommandLine.Parameters(description = ["The name of the network"])
    lateinit var networkName: String

    private class DeploymentCandidates : Iterable<String> {
        override fun iterator(): Iterator<String> {
            // Creates its own NetworkDb because picocli instantiates this class itself, apart from
            // the command's instance.
            return NetworkDb().deployments.keys.iterator()
        }
    }

    override fun run() {
        // The first deployment whose display names contain the argument wins, so 'DOCKER' matches
        // a display name 'docker'.
        val deployment = networkDb.deployments.values.firstOrNull{
                d -> d.displayNames.any { it.equals(deploymentType, ignoreCase = true) }
        }

        if (deployment != null) {
            networkDb.updateNetworkType(networkName, deployment.name())
            println("Network $networkName configured to be $deploymentType")
        } else {
            throw CommandLine.TypeConversionException(
                "Invalid deployment type;" +
                        " must be one of ${networkDb.deployments.keys}" +
                        " but was '$deploymentType'"
            )
        }
    }
}
