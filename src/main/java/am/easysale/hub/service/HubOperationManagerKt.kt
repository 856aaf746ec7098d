package am.easysale.hub.service

internal const val MAX_RETAINED_OPERATIONS = 128

fun ProductTransactionResult.toOperationCompletion(): HubOperationCompletion =
    HubOperationCompletion(
        currentVersion = currentVersion,
        rollbackVersion = rollbackVersion,
    )

/**
 * Joins up to four distinct non-blank messages along the cause chain, e.g. "copy failed: disk
 * full".
 */
fun operationFailureMessage(failure: Throwable): String =
    generateSequence(failure) { it.cause }
        .mapNotNull { it.message?.trim()?.takeIf(String::isNotBlank) }
        .distinct()
        .take(4)
        .joinToString(": ")
        .ifBlank { "Hub operation failed" }
