/*
 * Shuts the Hub down once for a self-update. schedule starts one daemon thread that, on macOS,
 * first unregisters the privileged helper and boots out the user LaunchAgent, and then runs the
 * action given to bind. bind must be called before that thread runs, or requireNotNull throws
 * there. Any failed macOS step throws before the close action runs.
 */
package am.easysale.hub.service

import am.easysale.hub.core.OperatingSystem
import am.easysale.hub.macossecurity.MacOsAppServiceStatus
import am.easysale.hub.macossecurity.MacOsDaemonServiceController
import am.easysale.hub.macossecurity.SystemMacOsDaemonServiceController
import java.util.concurrent.atomic.AtomicBoolean

class HubSelfUpdateShutdownCoordinator(
    private val operatingSystem: OperatingSystem = JvmPlatformDetector.current().operatingSystem,
    private val macOsDaemonController: MacOsDaemonServiceController = SystemMacOsDaemonServiceController(),
) {
    private val scheduled = AtomicBoolean(false)

    /**
     * Volatile so the shutdown thread sees an action bound on another thread.
     */
    @Volatile
    private var closeService: (() -> Unit)? = null

    fun bind(closeService: () -> Unit) {
        this.closeService = closeService
    }

    fun schedule() {
        // Only the first call starts the thread; later calls return at once.
        if (!scheduled.compareAndSet(false, true)) return
        Thread(
            {
                if (operatingSystem == OperatingSystem.MACOS) {
                    stopMacOsLaunchJobs()
                }
                requireNotNull(closeService) { "Hub Service shutdown action is not bound" }.invoke()
            },
            "easysale-hub-self-update-shutdown",
        ).apply {
            isDaemon = true
            start()
        }
    }

    // Unregisters the privileged helper daemon and boots out the user LaunchAgent so launchd does not restart the Hub.
    private fun stopMacOsLaunchJobs() {
        when (macOsDaemonController.status("am.easysale.hub.helper.plist")) {
            MacOsAppServiceStatus.ENABLED -> {
                val result = macOsDaemonController.unregister("am.easysale.hub.helper.plist")
                // Success means the status afterwards is NOT_REGISTERED or NOT_FOUND; anything
                // else aborts the update.
                if (
                    result.status != MacOsAppServiceStatus.NOT_REGISTERED &&
                    result.status != MacOsAppServiceStatus.NOT_FOUND
                ) {
                    error("Could not unregister macOS privileged helper before Hub self-update: ${result.errorMessage ?: result.status}")
                }
            }
            MacOsAppServiceStatus.NOT_REGISTERED,
            MacOsAppServiceStatus.NOT_FOUND,
            MacOsAppServiceStatus.REQUIRES_APPROVAL,
            -> Unit
        }

        val uidResult = runCommand(listOf("/usr/bin/id", "-u"))
        // id -u prints a numeric uid, e.g. 501, which gives the domain gui/501.
        check(uidResult.exitCode == 0 && uidResult.output.matches(Regex("""\d+"""))) {
            "Could not resolve current macOS user id before Hub self-update"
        }
        val domain = "gui/${uidResult.output}"
        val service = "$domain/am.easysale.hub.service"
        val printed = runCommand(listOf("/bin/launchctl", "print", service))
        // A failing print is taken to mean the LaunchAgent is not loaded, so there is nothing to
        // boot out.
        if (printed.exitCode != 0) return

        val boot = runCommand(listOf("/bin/launchctl", "bootout", service))
        check(boot.exitCode == 0) {
            "Could not stop Hub Service LaunchAgent before self-update: ${boot.output}"
        }
    }

    private fun runCommand(command: List<String>): CommandResult {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Output is read to the end before waitFor so the child cannot block on a full pipe;
        // stderr is merged in.
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        return CommandResult(process.waitFor(), output)
    }

    private data class CommandResult(val exitCode: Int, val output: String)
}
