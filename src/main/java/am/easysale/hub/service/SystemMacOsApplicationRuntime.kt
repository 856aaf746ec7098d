/*
 * Stops, starts and health-checks a macOS application by running system commands through the
 * injected command runner, moving each blocking call onto the IO dispatcher. Stopping escalates in
 * order. It first asks the app to quit by bundle identifier and polls until its process is gone.
 * If it is still running, it sends SIGTERM by executable name and polls again. If both steps fail,
 * it throws an error. Whether the app is running is always judged by an exact-name process lookup,
 * not by the exit codes of the stop commands.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SystemMacOsApplicationRuntime(
    private val commandRunner: TrustedCommandRunner = TrustedCommandRunner(::runTrustedCommand),
    private val sleep: (Long) -> Unit = { delayMillis -> Thread.sleep(delayMillis) },
    private val gracefulWaitAttempts: Int = 50,
    private val termWaitAttempts: Int = 50,
) : MacOsApplicationRuntime {
    override suspend fun stop(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ) = withContext(Dispatchers.IO) {
        if (!isRunning(spec)) return@withContext

        // This exit code is not acted on. The result is kept only so a failed stop can report it.
        val quitResult = commandRunner.run(
            listOf(
                "/usr/bin/osascript",
                "-e",
                "tell application id \"${spec.bundleIdentifier}\" to quit",
            ),
        )
        if (waitForExit(spec, gracefulWaitAttempts)) return@withContext

        // The -x flag matches the process name exactly, so processes whose names merely contain it
        // are not signalled.
        val termResult = commandRunner.run(listOf("/usr/bin/pkill", "-TERM", "-x", spec.executableName))
        if (waitForExit(spec, termWaitAttempts)) return@withContext

        val errorMessage = buildString {
            append("${spec.productId} did not stop after macOS quit and SIGTERM")
            if (quitResult.exitCode != 0) {
                append("; quit exit=${quitResult.exitCode}")
                if (quitResult.output.isNotBlank()) append(" (${quitResult.output})")
            }
            if (termResult.exitCode != 0) {
                append("; SIGTERM exit=${termResult.exitCode}")
                if (termResult.output.isNotBlank()) append(" (${termResult.output})")
            }
        }
        // error throws an IllegalStateException. Only a nonzero exit code, plus any non-blank
        // output, is added to the message.
        error(errorMessage)
    }

    override suspend fun start(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ) = withContext(Dispatchers.IO) {
        val result = commandRunner.run(listOf("/usr/bin/open", applicationPath.toString()))
        // check throws an IllegalStateException when open fails.
        check(result.exitCode == 0) { "Could not start ${spec.productId}: ${result.output}" }
    }

    override suspend fun isHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ): Boolean = withContext(Dispatchers.IO) {
        Files.isDirectory(applicationPath) && isRunning(spec)
    }

    private fun isRunning(spec: MacOsTrustedApplicationSpec): Boolean {
        // pgrep exits with 0 only when at least one process with exactly this name exists.
        val result = commandRunner.run(listOf("/usr/bin/pgrep", "-x", spec.executableName))
        return result.exitCode == 0
    }

    private fun waitForExit(
        spec: MacOsTrustedApplicationSpec,
        attempts: Int,
    ): Boolean {
        repeat(attempts) {
            if (!isRunning(spec)) return true
            sleep(100)
        }
        // This last check catches an exit during the final sleep. With zero attempts, it is the
        // only check made.
        return !isRunning(spec)
    }
}
