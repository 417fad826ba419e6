/*
 * Resolves a fixed subdirectory under the environment override, else user.home.
 */
package net.sylarel.cli

import java.nio.file.Path
import java.nio.file.Paths

fun home(): Path =
    Paths.get(System.getenv("CORDA_CLI_USER_HOME") ?: System.getProperty("user.home"), ".corda")
