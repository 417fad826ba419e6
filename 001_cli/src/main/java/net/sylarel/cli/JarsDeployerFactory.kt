/*
 * Builds a deferred Runnable that opens the deployment's agent for the selected network and hands
 * jar deployment to AllNodesDeployer or SingleNodesDeployer. Status lookups and output go through
 * injectable lambdas whose defaults query the deployment and print to stdout.
 */
package net.sylarel.cli

class JarsDeployerFactory {
    /**
     * The default nodeStatusGetter fetches the full network status on every call and needs exactly
     * one NodeStatus with that name; none or several throws NoSuchNodeException.
     */
    fun createDeployer(deployment: Deployment,
                       details: JarsDeployerTaskDetails,
                       networkStatusGetter: () -> NetworkStatus =
                           { deployment.statusGetter(details.network.networkName).status() },
                       nodeStatusGetter: (String) -> NodeStatus =
                           { nodeName ->
                               networkStatusGetter().services
                                   .filterIsInstance<NodeStatus>()
                                   .singleOrNull { it.name == nodeName }
                                   ?: throw NoSuchNodeException(nodeName, details.network.networkName)
                           },
                       reporter: (String) -> Unit = { println(it) }
    ): Runnable {

        return object : Runnable {
            override fun run() {
                // use closes the agent after either branch, even when deployment throws.
                deployment.agent(details.network.networkName).use { agent ->
                    if (details.network is AllNodesInNetwork) {
                        AllNodesDeployer(details, agent, nodeStatusGetter, reporter).run()
                    } else {
                        // Any selection other than AllNodesInNetwork must carry a nodeName, or
                        // this throws.
                        val nodeName = details.network.nodeName!!
                        val node = agent.node(nodeName)
                        val nodeStatus = nodeStatusGetter(nodeName)
                        SingleNodesDeployer(details, node, nodeStatus, reporter).run()
                    }
                }
            }
        }
    }
}
