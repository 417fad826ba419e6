/*
 * Common container identity from which the host name and image reference are derived.
 */
package net.sylarel.cli

interface Container {
    val name: String
    val networkName: String
    val imageRegistry: String
    val imageTag: String
    val imageName: String
    val hostName get() = "$networkName-$name"
    /**
     * For example, registry corda, image corda-dev and tag latest give corda/corda-dev:latest.
     */
    val containerImage get() = "$imageRegistry/$imageName:$imageTag"
    val isWindows: Boolean
}
