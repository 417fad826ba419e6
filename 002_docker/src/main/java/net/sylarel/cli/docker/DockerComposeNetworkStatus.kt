/*
 * Reports the state of a Docker network and of every container attached to it as a NetworkStatus.
 * status() relies on a lazily cached network inspection; when the network exists, each container
 * id becomes a NodeDetailsFromDocker, which lazily inspects the container and uses its labels to
 * classify it as a bootstrapper, sidecar, database or node. Node readiness comes from the agent's
 * reported stage. For other containers, readiness is found by streaming the container's stdout
 * from its start time until LogResultCallback settles a CompletableFuture. Containers that
 * disappear before they are listed again are reported and left out.
 */
package net.sylarel.cli.docker

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.ContainerPort
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.Network
import java.io.Closeable
import java.time.ZonedDateTime
import java.util.concurrent.CompletableFuture
import net.sylarel.cli.Agent
import net.sylarel.cli.BootstapperStatus
import net.sylarel.cli.DatabaseStatus
import net.sylarel.cli.DatabaseType
import net.sylarel.cli.Deployment
import net.sylarel.cli.NetworkStatus
import net.sylarel.cli.NodeStatus
import net.sylarel.cli.PortType
import net.sylarel.cli.ProxySidecarStatus
import net.sylarel.cli.ServiceStatus
import net.sylarel.cli.StatusGetter

class DockerComposeNetworkStatus(
    private val networkName: String,
    private val deployment: Deployment,
    private val docker: DockerClient = createDockerClient(),
    private val agent: Agent = DockerComposeAgent(networkName, docker),
    private val reporter: (String) -> Unit = ::println
) : StatusGetter() {

    /**
     * The network is inspected at most once per instance, so later status() calls reuse the first
     * answer. A missing network becomes null, which hasStarted and nodes treat as not started.
     */
    private val network: Network? by lazy {
        try {
            docker.inspectNetworkCmd().withNetworkId(networkName).exec()
        } catch (e: NotFoundException) {
            null
        }
    }

    inner class NodeDetailsFromDocker(private val containerId: String) {
        private val inspectDetails by lazy { docker.inspectContainerCmd(containerId).exec() }

        val hasSideCar: Boolean by lazy { inspectDetails.config.labels?.get("hasSidecar") == "true" }

        /**
         * Removes the "/<network>-" prefix and, for containers labelled with a sidecar, the last
         * "-actual" suffix. For example, with network "net", "/net-alice-actual" becomes "alice".
         * Names without the prefix keep Docker's full name, leading slash included.
         */
        val name: String by lazy {
            val fullName = inspectDetails.name
            if (fullName.startsWith("/$networkName-")) {
                val partialName = fullName.substringAfter("/$networkName-")
                if (hasSideCar && partialName.endsWith("-actual")) {
                    partialName.substringBeforeLast("-actual")
                } else {
                    partialName
                }
            } else {
                fullName
            }
        }

        val type: String by lazy { inspectDetails.config.labels?.get("type") ?: "" }
        private val isBootstrap: Boolean by lazy { type == "bootstrapper" }
        private val isSidecar: Boolean by lazy { type == "sidecar" }
        private val isNode: Boolean by lazy { type == "corda" }

        /**
         * Queried only once, then shared by ready() and the NodeStatus built in
         * getServiceStatus().
         */
        private val agentStatus by lazy { agent.node(name).nodeAgentStatus() }

        val x500: String by lazy { inspectDetails.config.labels?.get("x500") ?: "" }
        val isNotary: Boolean by lazy { inspectDetails.config.labels?.get("notary") == "true" }

        /**
         * Docker reports container names with a leading "/", which is dropped here.
         */
        val containerName: String by lazy { inspectDetails.name.substring(1) }

        /**
         * The first matching container supplies the ports, or null if the lookup matches nothing.
         */
        val containerPorts: Array<ContainerPort>? by lazy {
            (if (hasSideCar) {
                // A side-car pairs to an actual node by assuming the convention that the
                // node has '-actual' appended to the side-car container
                docker.listContainersCmd().withNameFilter(listOf(containerName.substringBeforeLast("-actual")))
            } else {
                docker.listContainersCmd().withIdFilter(listOf(containerId))
            }).exec().firstOrNull()?.ports
        }

        /**
         * Returns null when the db-type label is absent or matches no DatabaseType displayName.
         */
        fun dbType(): DatabaseType? {
            val dbTypeName = inspectDetails.config.labels?.get("db-type")
            return DatabaseType.values().firstOrNull { it.displayName == dbTypeName }
        }

        /**
         * A database type takes precedence over the bootstrapper and sidecar checks. A database
         * without externalDb gives an empty list, so no log line can match and ready() gets its
         * answer only from the callback's end-of-stream or error path.
         */
        fun readyMessages(dbType: DatabaseType?): Collection<String> {
            return if (dbType != null) {
                dbType.externalDb?.readyMessages ?: emptyList<String>()
            } else if (isBootstrap) {
                listOf("Bootstrap process complete")
            } else if (isSidecar) {
                listOf("toxiproxy is ready")
            } else {
                listOf("Running P2PMessaging loop")
            }
        }

        /**
         * Non-node containers read stdout only, starting at their startedAt time converted to
         * epoch seconds. readyFuture.get() blocks the caller until LogResultCallback completes the
         * future.
         */
        fun ready(dbType: DatabaseType?): Boolean {
            return if (isNode) {
                agentStatus["stage"] == "Ready"
            } else {
                val startedFrom = inspectDetails.state.startedAt
                val startedAsTimestamp = ZonedDateTime.parse(startedFrom)
                val readyFuture = CompletableFuture<Boolean>()
                docker.logContainerCmd(containerId)
                    .withSince(startedAsTimestamp.toEpochSecond().toInt())
                    .withStdOut(true)
                    .withStdErr(false)
                    .withTimestamps(true)
                    .exec(
                        LogResultCallback(
                            readyMessages(dbType),
                            readyFuture
                        )
                    )

                readyFuture.get()
            }
        }

        /**
         * Looks up the first mapping for the given private port and falls back to the private port
         * itself. For example, 5432 published as 32768 gives 32768, and an unpublished 5432 gives
         * 5432.
         */
        fun getPublicPort(privatePort: Int) = containerPorts?.filter {
            it.privatePort == privatePort
        }?.map {
            it.publicPort
        }?.firstOrNull() ?: privatePort

        /**
         * Taken as the first port published under its own number, for example 5005 mapped to 5005;
         * null when there is none.
         */
        val debugPort: Int?
            get() = containerPorts?.filter { it.privatePort == it.publicPort }?.map { it.publicPort }?.firstOrNull()

        fun getPorts(): Map<PortType, Int> {
            // Each PortType that is reported is mapped to the public port of its default port.
            // DEBUG is added only when a same-number mapping exists.
            val omnipresentPorts = ports.getPortsToReport().associateWith { getPublicPort(it.defaultPort) }
            val debugPort = debugPort
            return if (debugPort == null) {
                omnipresentPorts
            } else {
                omnipresentPorts + (PortType.DEBUG to debugPort)
            }
        }

        /**
         * Returns null, after reporting, when the container no longer shows up in a container
         * listing. Otherwise it chooses the status type in the order bootstrapper, sidecar,
         * database, node, so a type label takes precedence over a db-type label. Container ids are
         * shortened to their first 12 characters.
         */
        fun getServiceStatus(): ServiceStatus? {

            val containers = docker.listContainersCmd().withIdFilter(listOf(containerId)).exec()

            return if (containers.firstOrNull() == null) {
                reporter("Container with ID $containerId has been stopped or removed")
                // we should only get nothing back if someone has removed the container
                null
            } else {
                val dbType = dbType()

                val isReady = ready(dbType)
                when {
                    isBootstrap -> BootstapperStatus(
                        name = name,
                        isReady = isReady,
                        imageName = containerName,
                        containerId = containerId.substring(0, 12)
                    )
                    isSidecar -> ProxySidecarStatus(
                        name = name,
                        imageName = containerName,
                        containerId = containerId.substring(0, 12),
                        isReady = isReady,
                        proxiedService = inspectDetails.config.labels?.get("actual") ?: "",
                        proxyPort = getPublicPort(PortType.TOXYPROXY.defaultPort)
                    )
                    dbType != null -> DatabaseStatus(
                        name = name,
                        isReady = isReady,
                        publicPort = getPublicPort(dbType.defaultPort),
                        type = dbType.displayName,
                        imageName = containerName,
                        containerId = containerId.substring(0, 12)
                    )
                    else -> NodeStatus(
                        name = name,
                        isReady = isReady,
                        ports = getPorts(),
                        imageName = containerName,
                        containerId = containerId.substring(0, 12),
                        x500 = x500,
                        agentStatus = agentStatus,
                        cpiStatus = agent.node(name).nodeAgentApps(),
                        isNotary = isNotary
                    )
                }
            }
        }
    }

    override fun status(): NetworkStatus {
        return NetworkStatus(
            networkName,
            deployment,
            hasStarted,
            nodes
        )
    }

    private val hasStarted: Boolean
        get() = network != null

    /**
     * Every read builds new NodeDetailsFromDocker objects, so each status() call queries Docker
     * again. The keys are container ids, and containers that return null are dropped.
     */
    private val nodes: Collection<ServiceStatus>
        get() = if (network != null) {
            network!!.containers.keys.map { NodeDetailsFromDocker(it) }.mapNotNull { it.getServiceStatus() }
        } else {
            listOf()
        }

    /**
     * Turns the log stream into one boolean. Because CompletableFuture.complete only takes effect
     * the first time, a match gives true, and any later close, completion or error no longer
     * changes the result.
     */
    inner class LogResultCallback(private val waitFor: Collection<String>, private val done: CompletableFuture<Boolean>) :
        ResultCallback<Frame> {
        override fun onNext(frame: Frame) {
            // Each frame is checked separately, so a message is found only if it sits within a
            // single frame's payload.
            val line = String(frame.payload, Charsets.UTF_8)
            waitFor.forEach {
                if (line.contains(it)) done.complete(true)
            }
        }

        /**
         * Closing, completing or failing without a prior match all settle the future as false,
         * which unblocks ready().
         */
        override fun close() {
            done.complete(false)
        }

        override fun onStart(closeable: Closeable?) {}

        override fun onError(throwable: Throwable?) {
            done.complete(false)
        }

        override fun onComplete() {
            done.complete(false)
        }
    }
}
