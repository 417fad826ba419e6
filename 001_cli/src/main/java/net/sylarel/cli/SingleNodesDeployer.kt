package net.sylarel.cli

/**
 * Deploys the jars of a task to one node, then restarts it.
 *
 * @property details The details of the task to deploy.
 * @property node The agent's node to deploy to.
 * @property nodeStatus The status of the node.
 * @property reporter A function that reports the progress of the task.
 */
class SingleNodesDeployer(
    private val details: JarsDeployerTaskDetails,
    private val node: Agent.AgentNode,
    private val nodeStatus: NodeStatus,
    val reporter: (String) -> Unit
) : Runnable {
    override fun run() {
        if (details.skipNotaries && nodeStatus.isNotary) {
            reporter("Skipping notary")
            return
        }
        if (details.cordaJar) {
            details.jars.forEach {
                reporter("Uploading node jar ${it.file}")
                node.uploadCordaJar(it.file)
            }
        } else {
            reporter("Removing apps")
            node.removeCorDapps()
            details.jars.forEach {
                reporter("Uploading ${it.targetName}")
                node.uploadCorDapp(it.file, it.targetName)
            }
        }
        reporter("Restarting")
        node.restart(migrate = true)
        reporter("Restarted")
    }
}
