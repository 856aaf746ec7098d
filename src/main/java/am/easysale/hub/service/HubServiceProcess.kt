/*
 * Runs the IPC server for the life of the service and guarantees one ordered shutdown however it
 * ends. runUntilStopped calls beforeListen, launches serve, runs afterListen and onRunning, then
 * waits on stopRequested. close() completes that deferred and closes the server. The closed and
 * started flags make close idempotent and decide who runs afterClose. The finished latch lets the
 * JVM shutdown hook block until that cleanup is done.
 */
package am.easysale.hub.service

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each wait for the serve loop to end lasts at most this long before the server is closed again.
 */
private const val SERVER_CLOSE_RETRY_MILLIS = 100L

/**
 * Runs the Hub Service: beforeListen (journal recovery), then the IPC server, with afterListen run
 * once the server is started. close() may come from any thread, any number of times; it stops the
 * server, and afterClose runs exactly once, after the server has stopped.
 */
class HubServiceProcess(
    private val ipcServer: HubIpcServer,
    private val beforeListen: suspend () -> Unit,
    private val afterListen: suspend () -> Unit,
    private val afterClose: () -> Unit,
) : AutoCloseable {
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val stopRequested = CompletableDeferred<Unit>()
    private val finished = CountDownLatch(1)

    /**
     * Returns after close() has stopped the server, or throws if startup or the server fails. A
     * JVM shutdown (Ctrl-C, SIGTERM) closes the process the same way and waits for this cleanup,
     * so the socket file is removed.
     */
    suspend fun runUntilStopped(onRunning: () -> Unit = {}) {
        // Example: a close() before this call also sets started, so afterClose has already run and
        // this check throws instead of serving.
        check(started.compareAndSet(false, true)) { "Hub Service process can run only once" }
        val shutdownHook = Thread(
            {
                close()
                // Blocks JVM exit until the finally below counts down, which happens after
                // afterClose.
                finished.await()
            },
            "easysale-hub-shutdown",
        )
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        try {
            coroutineScope {
                beforeListen()
                val serving = launch { ipcServer.serve() }
                try {
                    afterListen()
                    onRunning()
                    // Suspends until close() completes stopRequested. If the server fails, the
                    // serving child fails the scope and this wait is cancelled.
                    stopRequested.await()
                } finally {
                    // Also runs when afterListen or onRunning fails, so the server never outlives
                    // this call.
                    close()
                    withContext(NonCancellable) {
                        // A close() that came before serve() started is not seen by the server, so
                        // it is repeated until the serve loop has ended.
                        while (!serving.isCompleted) {
                            ipcServer.close()
                            withTimeoutOrNull(SERVER_CLOSE_RETRY_MILLIS) { serving.join() }
                        }
                    }
                }
            }
        } finally {
            try {
                // If startup failed before any close, this marks the process closed, so a later
                // close() returns at once and afterClose still runs once.
                close()
                afterClose()
            } finally {
                // Counted down even when afterClose throws, so a waiting shutdown hook is never
                // stuck.
                finished.countDown()
                try {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook)
                } catch (_: IllegalStateException) {
                    // The JVM is already shutting down, and the hook is the one waiting here.
                }
            }
        }
    }

    override fun close() {
        // Only the first caller goes on; repeated or concurrent calls return without touching the
        // server again.
        if (!closed.compareAndSet(false, true)) return
        stopRequested.complete(Unit)
        ipcServer.close()
        // Closed before runUntilStopped started: nothing else will run afterClose.
        if (started.compareAndSet(false, true)) afterClose()
    }
}
