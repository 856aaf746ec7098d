/*
 * Makes sure the macOS privileged helper daemon is registered and accepting connections before
 * use. ensureAvailable checks the platform and packaging, then reads the service status and
 * registers the service when it is absent. It then either polls the helper's Unix socket or stops
 * with an approval error, so every failure surfaces as an exception.
 */
package am.easysale.hub.service

import am.easysale.hub.macossecurity.MacOsAppServiceStatus
import am.easysale.hub.macossecurity.MacOsDaemonServiceController
import am.easysale.hub.macossecurity.SystemMacOsDaemonServiceController
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class SmAppServiceMacOsPrivilegedHelperRegistration(
    socketPath: Path = Path.of("/var/run/am.easysale.hub.helper.sock"),
    private val controller: MacOsDaemonServiceController = SystemMacOsDaemonServiceController(),
    private val sleep: (Long) -> Unit = { milliseconds -> Thread.sleep(milliseconds) },
    private val waitAttempts: Int = 100,
    private val platformSupported: () -> Boolean = ::isMacOs,
    private val packagedProcess: () -> Boolean = ::isPackagedMacHubProcess,
    private val socketReadyOverride: (() -> Boolean)? = null,
) : MacOsPrivilegedHelperRegistration {
    // Normalised once so the existence check and the connect target use the same absolute path.
    private val socketPath = socketPath.toAbsolutePath().normalize()

    init {
        // Zero attempts would make waitForSocket fail without ever probing the socket.
        require(waitAttempts > 0)
    }

    override fun ensureAvailable() {
        require(platformSupported()) { "SMAppService privileged helper registration is available only on macOS." }
        require(packagedProcess()) { "macOS privileged helper registration requires the packaged EasySale Hub application." }
        when (controller.status("am.easysale.hub.helper.plist")) {
            MacOsAppServiceStatus.ENABLED -> waitForSocket()
            MacOsAppServiceStatus.REQUIRES_APPROVAL -> requireUserApproval()
            MacOsAppServiceStatus.NOT_REGISTERED,
            MacOsAppServiceStatus.NOT_FOUND,
                -> {
                // Registration is tried only when the service is missing, and the status it
                // returns is handled like a status read directly.
                val result = controller.register("am.easysale.hub.helper.plist")
                when (result.status) {
                    MacOsAppServiceStatus.ENABLED -> waitForSocket()
                    MacOsAppServiceStatus.REQUIRES_APPROVAL -> requireUserApproval()
                    MacOsAppServiceStatus.NOT_REGISTERED,
                    MacOsAppServiceStatus.NOT_FOUND,
                        -> error(buildString {
                            append("macOS privileged helper could not be registered.")
                            result.errorMessage?.takeIf(String::isNotBlank)?.let { message ->
                                append(" ")
                                append(message)
                            }
                        })
                }
            }
        }
    }

    private fun waitForSocket() {
        repeat(waitAttempts) {
            // A supplied override replaces the real probe. With the default 100 attempts and 100
            // ms sleeps, the wait lasts about 10 seconds before failing.
            if (socketReadyOverride?.invoke() ?: isSocketListening()) return
            sleep(100)
        }
        error("macOS privileged helper is registered but did not open its system socket.")
    }

    private fun requireUserApproval(): Nothing {
        // Opening System Settings is best effort, so the approval error below is still thrown if
        // it fails.
        runCatching { controller.openSystemSettingsLoginItems() }
        error("macOS privileged helper requires approval in System Settings > General > Login Items.")
    }

    private fun isSocketListening(): Boolean {
        // A missing path counts as not listening. An existing one counts only if a Unix-domain
        // connect succeeds, and the channel is closed straight after.
        if (!Files.exists(socketPath, LinkOption.NOFOLLOW_LINKS)) return false
        return runCatching {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
                channel.connect(UnixDomainSocketAddress.of(socketPath))
            }
        }.isSuccess
    }
}
