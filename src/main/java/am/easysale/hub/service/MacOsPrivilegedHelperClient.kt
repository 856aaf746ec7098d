/*
 * Sends one command to a privileged helper over a Unix domain socket and turns its reply into
 * either a normal return or an exception. execute checks the OS, asks the registration to make the
 * helper available, and then checks the socket's path, owner and file type before connecting. The
 * request carries a fresh UUID and a base64 authorization external form. It is JSON-encoded and
 * written as one HubFrameIo frame, and the reply frame is decoded and matched against the request
 * by id. The socket checks run after ensureAvailable, so a socket that registration creates is
 * still checked before use.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.MacOsPrivilegedHelperCommand
import am.easysale.hub.core.MacOsPrivilegedHelperRequest
import am.easysale.hub.core.MacOsPrivilegedHelperResponse
import am.easysale.hub.macossecurity.MacOsAuthorizationExternalFormProvider
import am.easysale.hub.macossecurity.SystemMacOsAuthorizationExternalFormProvider
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.json.Json

class MacOsPrivilegedHelperClient(
    socketPath: Path = Path.of("/var/run/am.easysale.hub.helper.sock"),
    private val authorizationProvider: MacOsAuthorizationExternalFormProvider =
        SystemMacOsAuthorizationExternalFormProvider(),
    private val registration: MacOsPrivilegedHelperRegistration =
        SmAppServiceMacOsPrivilegedHelperRegistration(socketPath)
) : MacOsPrivilegedApplicationHelper {
    /**
     * Normalized so that the comparison in validateTrustedHelperSocket still matches when the
     * fixed path is given in relative or dotted form; any other path passes construction but fails
     * every execute call. The registration default receives the raw, unnormalized argument.
     */
    private val socketPath: Path = socketPath.toAbsolutePath().normalize()
    private val json = Json {
        encodeDefaults = true
        // With unknown keys rejected, a response that has fields missing from
        // MacOsPrivilegedHelperResponse fails decoding instead of being accepted.
        ignoreUnknownKeys = false
        classDiscriminator = "type"
    }

    override fun execute(command: MacOsPrivilegedHelperCommand) {
        requireMacOs()
        registration.ensureAvailable()
        validateTrustedHelperSocket()
        val request = MacOsPrivilegedHelperRequest(
            requestId = UUID.randomUUID().toString(),
            authorizationExternalForm = authorizationProvider.externalFormBase64(),
            command = command
        )
        // Each call opens its own connection, writes exactly one frame, reads exactly one frame,
        // and closes the channel through use.
        val response = SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
            channel.connect(UnixDomainSocketAddress.of(socketPath))
            val payload = json.encodeToString(MacOsPrivilegedHelperRequest.serializer(), request).encodeToByteArray()
            HubFrameIo.writeFrame(Channels.newOutputStream(channel), payload)
            json.decodeFromString(
                MacOsPrivilegedHelperResponse.serializer(),
                HubFrameIo.readFrame(Channels.newInputStream(channel)).decodeToString()
            )
        }
        // A reply that carries another request's id throws IllegalArgumentException even when
        // success is true.
        require(response.requestId == request.requestId) {
            "macOS privileged helper response request id does not match"
        }
        // Failure throws IllegalStateException; for example, a null errorMessage with errorCode
        // "E1" gives "macOS privileged helper rejected the operation (E1)", and a blank code adds
        // nothing.
        if (!response.success) {
            error(
                buildString {
                    append(
                        response.errorMessage
                            ?: "macOS privileged helper rejected the operation"
                    )
                    response.errorCode?.takeIf { it.isNotBlank() }?.let { append(" (").append(it).append(")") }
                }
            )
        }
    }

    /**
     * A lighter check than execute: Files.exists follows symlinks here, and no owner, mode or
     * registration check is made.
     */
    fun isAvailable(): Boolean =
        isMacOs() && Files.exists(socketPath)

    private fun validateTrustedHelperSocket() {
        require(
            socketPath == Path.of("/var/run/am.easysale.hub.helper.sock").toAbsolutePath().normalize()
        ) {
            "macOS privileged helper client must use the fixed system socket"
        }
        // NOFOLLOW_LINKS together with the isSymbolicLink test means a link pointing at a real
        // socket is refused rather than resolved.
        require(Files.exists(socketPath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(socketPath)) {
            "macOS privileged helper socket is unavailable"
        }
        val owner = Files.getOwner(socketPath, LinkOption.NOFOLLOW_LINKS).name
        // Besides a plain "root", a name with a backslash prefix such as "HOST\root" also passes.
        require(owner == "root" || owner.endsWith("\\root")) {
            "macOS privileged helper socket is not root-owned"
        }
        // The cast assumes the unix attribute view is present, which holds on macOS, where execute
        // has already been confirmed to be running.
        val mode = Files.getAttribute(socketPath, "unix:mode", LinkOption.NOFOLLOW_LINKS) as Int
        // File type bits must denote a socket (S_IFSOCK)
        require(mode and 0b1111_0000_0000_0000 == 0b1100_0000_0000_0000) {
            "macOS privileged helper endpoint is not a Unix socket"
        }
    }
}

/**
 * A missing os.name becomes an empty string, so the result is false rather than an exception.
 */
internal fun isMacOs(): Boolean =
    System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

private fun requireMacOs() {
    require(isMacOs()) { "macOS privileged helper client can run only on macOS" }
}

/**
 * An unavailable command path becomes an empty string and yields false; backslashes are turned
 * into slashes before the bundle-path test.
 */
internal fun isPackagedMacHubProcess(): Boolean =
    ProcessHandle.current().info().command().orElse("")
        .replace('\\', '/')
        .contains(".app/Contents/MacOS/")
