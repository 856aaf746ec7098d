package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.UpdatePolicy

/**
 * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
private const val DEFAULT_AUTOMATIC_UPDATE_INTERVAL_MS = 6L * 60L * 60L * 1000L
private const val AUTOMATIC_UPDATE_OPERATION_POLL_MS = 500L

fun AutomaticUpdateMode.allows(policy: UpdatePolicy): Boolean =
    when (this) {
        AutomaticUpdateMode.OFF -> false
        // CRITICAL counts as required; every other policy is refused in this mode.
        AutomaticUpdateMode.REQUIRED_ONLY -> policy == UpdatePolicy.REQUIRED || policy == UpdatePolicy.CRITICAL
        AutomaticUpdateMode.ALL -> true
    }
