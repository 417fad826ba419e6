/*
 * Deployment request: target selection, jars, completion-message builder, and two flags defaulting
 * to false.
 */
package net.sylarel.cli

data class JarsDeployerTaskDetails(
    val network: NodeSelection,
    val jars: Collection<JarFileToCopy>,
    val completionMessage: (NodeSelection) -> String,
    val cordaJar: Boolean = false,
    val skipNotaries: Boolean = false)
