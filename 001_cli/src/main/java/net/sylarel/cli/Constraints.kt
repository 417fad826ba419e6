/*
 * Holds name patterns and length limits for Docker container names and Kubernetes pod names.
 */
package net.sylarel.cli

/**
 * The private constructor keeps this class a holder of constants only.
 */
abstract class Constraints private constructor() {
    companion object {
        const val dockerContainerNameTest = "[a-zA-Z0-9][a-zA-Z0-9_.-]+"
        const val kubernetesPodNameTest = "[a-z0-9]([-a-z0-9]*[a-z0-9])?"
        const val dockerFullNameMaxLength = 255
        const val kubernetesFullNameMaxLength = 63
    }
}
