/*
 * Runs a background loop that updates installed products to newer stable-channel releases, one
 * product at a time. start launches a single loop on the scope that calls runOnce and then waits
 * on the signal until the interval ends or wake is called. close cancels the scope, which ends
 * both the loop and any operation polling. runOnce compares catalog versions with the registry and
 * submits an Update command for each candidate, then polls that operation until it finishes before
 * moving to the next.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ReleaseChannel
import am.easysale.hub.core.UpdatePolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
private const val DEFAULT_AUTOMATIC_UPDATE_INTERVAL_MS = 6L * 60L * 60L * 1000L
private const val AUTOMATIC_UPDATE_OPERATION_POLL_MS = 500L

class AutomaticUpdateScheduler(
    private val settings: AutomaticUpdateSettingsStore,
    private val catalogRepository: CatalogRepository,
    private val registry: InstallationRegistry,
    private val handler: HubCommandHandler,
    private val externalInstallationDetector: ExternalInstallationDetector = NoExternalInstallationDetector,
    private val signal: AutomaticUpdateSignal = AutomaticUpdateSignal(),
    private val intervalMillis: Long = DEFAULT_AUTOMATIC_UPDATE_INTERVAL_MS,
    private val operationPollMillis: Long = AUTOMATIC_UPDATE_OPERATION_POLL_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : AutoCloseable {
    private val started = AtomicBoolean(false)

    init {
        require(intervalMillis > 0)
        require(operationPollMillis > 0)
    }

    fun start() {
        // Only the first call flips the flag and launches the loop, so repeated start calls never
        // run parallel cycles.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            while (isActive) {
                try {
                    runOnce()
                } catch (cancellation: CancellationException) {
                    // Rethrowing lets cancellation from close end the loop instead of being
                    // swallowed by the catch-all below.
                    throw cancellation
                } catch (_: Throwable) {
                    // A failed cycle is retried after the next interval or wake-up.
                }
                signal.await(intervalMillis)
            }
        }
    }

    fun wake() {
        signal.wake()
    }

    // The mode is reloaded before each update so a changed setting applies to the
    // remaining candidates.
    internal suspend fun runOnce() {
        val mode = settings.load()
        if (mode == AutomaticUpdateMode.OFF) return

        val catalog = catalogRepository.fetch(ReleaseChannel.STABLE)
        // If the registry lists a product more than once, the last entry wins.
        val installedByProduct = registry.state().products.associateBy { it.productId }
        val candidates = catalog.products
            .filter { it.productId != ProductId.EASYSALE_HUB }
            .filter { release ->
                val installed = installedByProduct[release.productId] ?: return@filter false
                if (installed.installationOrigin == InstallationOrigin.EXTERNAL) {
                    // External installs are compared against their detected version
                    // instead of the recorded one.
                    val externalVersion = externalInstallationDetector.detect(release.productId)
                        ?.version
                        ?: return@filter false
                    return@filter release.version > externalVersion
                }
                release.version > installed.currentVersion
            }
            .sortedBy { it.productId }
        for (release in candidates) {
            if (!settings.load().allows(release.updatePolicy)) continue
            // A throwing execute yields null, so that product is skipped and the cycle continues.
            val accepted = runCatching {
                handler.execute(HubCommand.Update(release.productId, version = null))
            }.getOrNull()
            // Waiting here keeps at most one scheduler-started update in flight.
            if (accepted is HubResult.Accepted) awaitTerminal(accepted.operationId)
        }
    }

    private suspend fun awaitTerminal(operationId: String) {
        // Checking the scope ends polling promptly after close.
        while (scope.isActive) {
            val result = handler.execute(HubCommand.GetOperation(operationId))
            // Any other result, such as an unknown operation, stops the wait rather than looping
            // forever.
            if (result !is HubResult.OperationStatusResult) return
            when (result.operation.phase) {
                HubOperationPhase.DONE, HubOperationPhase.FAILED -> return
                else -> delay(operationPollMillis)
            }
        }
    }

    override fun close() {
        scope.cancel()
    }
}

fun AutomaticUpdateMode.allows(policy: UpdatePolicy): Boolean =
    when (this) {
        AutomaticUpdateMode.OFF -> false
        // REQUIRED_ONLY accepts both REQUIRED and CRITICAL releases and refuses every other
        // policy.
        AutomaticUpdateMode.REQUIRED_ONLY -> policy == UpdatePolicy.REQUIRED || policy == UpdatePolicy.CRITICAL
        AutomaticUpdateMode.ALL -> true
    }
