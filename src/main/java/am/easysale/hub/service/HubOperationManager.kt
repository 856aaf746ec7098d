/*
 * Runs at most one background job per product and tracks each job's status by operation id. start
 * reserves the product in activeByProduct, stores a QUEUED status, launches the block on the scope
 * and returns Accepted at once. The block reports progress through a callback that updates the
 * stored status. When the block ends, the status becomes DONE or FAILED, the product is released,
 * and the id joins a bounded queue that evicts the oldest finished statuses. status, result and
 * isBusy read the shared concurrent maps from any thread.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubOperationStatus
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.ProductId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HubOperationManager(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) : AutoCloseable {
    private val operations = ConcurrentHashMap<String, HubOperationStatus>()
    private val activeByProduct = ConcurrentHashMap<ProductId, String>()
    private val completedOperationIds = ConcurrentLinkedQueue<String>()

    fun start(
        productId: ProductId,
        failureCode: String,
        block: suspend ((HubOperationPhase, Int) -> Unit) -> HubOperationCompletion,
    ): HubResult {
        val operationId = idFactory()
        // putIfAbsent checks and reserves in one atomic step, so of two concurrent starts for the
        // same product only one proceeds; the other gets PRODUCT_BUSY.
        val existing = activeByProduct.putIfAbsent(productId, operationId)
        if (existing != null) {
            return HubResult.Failure(
                "PRODUCT_BUSY",
                "$productId already has an active Hub operation",
            )
        }
        // The QUEUED status is stored before launching, so status(operationId) finds it as soon as
        // Accepted is returned.
        operations[operationId] =
            HubOperationStatus(
                operationId = operationId,
                productId = productId,
                phase = HubOperationPhase.QUEUED,
                progressPercent = 0,
            )
        scope.launch {
            try {
                val completion = block { phase, percent -> updateProgress(operationId, phase, percent) }
                activeByProduct.remove(productId, operationId)
                operations[operationId] =
                    HubOperationStatus(
                        operationId = operationId,
                        productId = productId,
                        phase = HubOperationPhase.DONE,
                        progressPercent = 100,
                        currentVersion = completion.currentVersion,
                        rollbackVersion = completion.rollbackVersion,
                    )
                rememberCompleted(operationId)
            } catch (exception: CancellationException) {
                // On cancellation the status stays at its last running phase and the id never
                // enters the retained queue; the finally block still frees the product.
                throw exception
            } catch (exception: Exception) {
                // The last reported progress is kept on failure; for example, a job that last
                // reported 40 ends FAILED at 40.
                val previous = operations[operationId]
                activeByProduct.remove(productId, operationId)
                operations[operationId] =
                    HubOperationStatus(
                        operationId = operationId,
                        productId = productId,
                        phase = HubOperationPhase.FAILED,
                        progressPercent = previous?.progressPercent ?: 0,
                        failureCode = failureCode,
                        failureMessage = operationFailureMessage(exception),
                    )
                rememberCompleted(operationId)
            } finally {
                activeByProduct.remove(productId, operationId)
            }
        }
        return HubResult.Accepted(operationId)
    }

    fun status(operationId: String): HubOperationStatus? = operations[operationId]

    fun result(operationId: String): HubResult {
        val status = operations[operationId] ?: return HubResult.Failure(
            "OPERATION_NOT_FOUND",
            "Hub operation was not found: $operationId",
        )
        return HubResult.OperationStatusResult(status)
    }

    fun isBusy(productId: ProductId): Boolean = activeByProduct.containsKey(productId)

    // Running progress is capped at 99; finished operations keep their final status.
    private fun updateProgress(operationId: String, phase: HubOperationPhase, percent: Int) {
        // For example, a report of 150 becomes 99, and a report of 30 after 60 leaves progress at
        // 60 while the phase still changes.
        val bounded = percent.coerceIn(0, 99)
        operations.computeIfPresent(operationId) { _, current ->
            if (current.phase != HubOperationPhase.DONE && current.phase != HubOperationPhase.FAILED) {
                current.copy(phase = phase, progressPercent = maxOf(current.progressPercent, bounded))
            } else {
                current
            }
        }
    }

    private fun rememberCompleted(operationId: String) {
        completedOperationIds += operationId
        // Once more than 128 finished ids are held, the oldest are dropped from both the queue and
        // the status map; running operations never enter the queue, so they are never evicted.
        while (completedOperationIds.size > MAX_RETAINED_OPERATIONS) {
            completedOperationIds.poll()?.let(operations::remove)
        }
    }

    override fun close() {
        scope.cancel()
    }
}

internal const val MAX_RETAINED_OPERATIONS = 128

fun ProductTransactionResult.toOperationCompletion(): HubOperationCompletion =
    HubOperationCompletion(
        currentVersion = currentVersion,
        rollbackVersion = rollbackVersion,
    )

/**
 * Joins up to four distinct, trimmed, non-blank messages from the exception and its cause chain,
 * for example "download failed: timeout", and falls back to a fixed text when there are none.
 */
fun operationFailureMessage(failure: Throwable): String =
    generateSequence(failure) { it.cause }
        .mapNotNull { it.message?.trim()?.takeIf(String::isNotBlank) }
        .distinct()
        .take(4)
        .joinToString(": ")
        .ifBlank { "Hub operation failed" }
