/*
 * Pairs a jar file path with its targetName for copying.
 */
package net.sylarel.cli

import java.nio.file.Path

data class JarFileToCopy(val file: Path, val targetName: String)
