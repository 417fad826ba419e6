/*
 * Runs the root command as main would, with System.out and System.err redirected into buffers, and
 * returns the exit code with both outputs.
 */
package net.sylarel.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream

data class CliResult(val exitCode: Int, val out: String, val err: String)

/**
 * Runs the program's root command as main does, capturing what it prints.
 */
fun cli(vararg args: String): CliResult {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (systemOut, systemErr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        val exitCode = commandLine().execute(*args)
        return CliResult(exitCode, out.toString(), err.toString())
    } finally {
        // The streams are restored in finally, so a throwing command doesn't leave later tests
        // printing into the buffers.
        System.setOut(systemOut)
        System.setErr(systemErr)
    }
}
