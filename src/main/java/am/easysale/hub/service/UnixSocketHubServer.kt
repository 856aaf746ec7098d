/*
 * Serves hub commands over a Unix domain socket, handling one client session at a time on the IO
 * dispatcher. serve() claims the running flag, refuses an existing socket file, binds, limits the
 * file to its owner, then loops over accept and handleHubIpcSession. close() clears the flag and
 * closes the shared channel to end the loop. Once the channel is opened, the socket file is
 * deleted however serve() ends.
 */
package am.easysale.hub.service

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnixSocketHubServer(
    socketPath: Path,
    private val handler: HubCommandHandler,
) : HubIpcServer {
    /**
     * Made absolute and normalized so the existence check, bind, permission change and deletion
     * all use one path.
     */
    private val socketPath = socketPath.toAbsolutePath().normalize()
    private val running = AtomicBoolean(false)

    @Volatile
    private var serverChannel: ServerSocketChannel? = null

    override suspend fun serve() = withContext(Dispatchers.IO) {
        // Makes a second concurrent serve() fail instead of binding the same socket twice.
        check(running.compareAndSet(false, true)) { "Hub IPC server is already running" }
        try {
            // An existing file at this path is refused, not removed.
            require(!Files.exists(socketPath)) {
                "Hub IPC socket path already exists: $socketPath"
            }
            Files.createDirectories(socketPath.parent)
        } catch (failure: Exception) {
            // The server never started, so a later serve() may try again.
            running.set(false)
            throw failure
        }

        try {
            // The channel is stored before bind so that close() can reach it and break a blocked
            // accept().
            ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
                serverChannel = server
                server.bind(UnixDomainSocketAddress.of(socketPath))
                secureSocketPermissions()

                // Sessions run one after another, so the next client waits until the current
                // session returns.
                while (running.get()) {
                    val client = try {
                        server.accept()
                    } catch (_: AsynchronousCloseException) {
                        // close() shut the channel down while waiting for a client
                        break
                    }
                    client.use {
                        val input = Channels.newInputStream(it)
                        val output = Channels.newOutputStream(it)
                        handleHubIpcSession(input, output, handler)
                    }
                }
            }
        } finally {
            serverChannel = null
            running.set(false)
            // Runs after bind failures, session exceptions and close() alike, so a later serve()
            // passes the existence check.
            Files.deleteIfExists(socketPath)
        }
    }

    // File systems without POSIX permissions leave the socket file with its default access.
    private fun secureSocketPermissions() {
        if ("posix" !in socketPath.fileSystem.supportedFileAttributeViews()) {
            return
        }
        Files.setPosixFilePermissions(
            socketPath,
            PosixFilePermissions.fromString("rw-------"),
        )
    }

    override fun close() {
        running.set(false)
        // Closing the channel makes a waiting accept() throw AsynchronousCloseException, which
        // ends the loop.
        serverChannel?.close()
    }
}
