package net.sylarel.cli

import com.diogonunes.jcolor.Ansi
import com.diogonunes.jcolor.Attribute
import java.util.concurrent.CompletableFuture

/**
 * Deployer for all nodes in a network. Provides a simple default thread factory.
 *
 * @property details The details of the task to deploy.
 * @property agent The agent responsible for managing the network.
 * @property nodeStatusGetter A function that retrieves the status of a node.
 * @property reporter A function that reports the progress of the task.
 * @property threadFactory A function that creates a new thread to run the task on.
 */
class AllNodesDeployer(
    private val details: JarsDeployerTaskDetails,
    private val agent: Agent,
    private val nodeStatusGetter: (String) -> NodeStatus,
    val reporter: (String) -> Unit,
    private val threadFactory: (Runnable) -> CompletableFuture<*> = { runnable -> CompletableFuture.runAsync { runnable.run() } }
) : Runnable {

    // Read once on first use, so run() sees the same node list for the empty check, the report and
    // the deploy.
    private val nodes by lazy {
        agent.nodes
    }

    /**
     * Runs the task on all nodes in the network.
     */
    override fun run() {
        if (nodes.isEmpty()) {
            reporter("No nodes found to deploy to")
            return
        }
        reporter("Deploying apps to nodes: $nodes")
        // Each copy keeps the same network name and points at a single node, so every deployer
        // works on exactly one node.
        val detailsList = nodes.map {
            details.copy(network = NetworkAndNode(networkName = details.network.networkName, nodeName = it))
        }

        val singleDeployers = detailsList.mapIndexed { index, details ->
            val nodeStatus = nodeStatusGetter(details.network.nodeName!!)
            SingleNodesDeployer(
                details,
                agent.node(details.network.nodeName!!),
                nodeStatus = nodeStatus,
            ) { msg ->
                reporter(Ansi.colorize("${details.network.nodeName}: $msg", Attribute.TEXT_COLOR(index + 1)))
            }
        }

        val futures = singleDeployers.map { threadFactory(it) }
        // Blocks until every deployment ends. If one failed, get() throws and the completion
        // message is not reported.
        futures.forEach { it.get() }
        reporter(details.completionMessage(details.network))
    }
}
