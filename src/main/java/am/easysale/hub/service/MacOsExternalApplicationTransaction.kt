package am.easysale.hub.service

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader

/**
 * Runs the command with stderr merged into stdout and returns its exit code with the trimmed output.
 */
private fun runTrustedCommand(command: List<String>): TrustedCommandResult {
    // With stderr merged, one stream carries all the output and is read to its end.
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    // Output is read fully before waitFor, so a full pipe can't stall the child.
    val output = process.inputStream.bufferedReader().use { reader -> reader.readText() }.trim()
    return TrustedCommandResult(process.waitFor(), output)
}

/**
 * Joins the distinct non-blank messages of this failure, its causes and its suppressed failures.
 */
private fun Throwable.diagnosticSummary(): String =
    buildList {
        var current: Throwable? = this@diagnosticSummary
        // Walks the cause chain; a wrapper repeating its cause's message adds it only once.
        while (current != null) {
            current.message?.trim()?.takeIf(String::isNotBlank)?.let { message ->
                if (message !in this) {
                    add(message)
                }
            }
            current = current.cause
        }
        // Only the top failure's suppressed messages are added, not those of its causes.
        suppressed.mapNotNull { failure -> failure.message?.trim()?.takeIf(String::isNotBlank) }
            .filterNot(::contains)
            .forEach(::add)
    }.ifEmpty { listOf(javaClass.simpleName.ifBlank { "Unknown migration failure" }) }.joinToString(" | ")
