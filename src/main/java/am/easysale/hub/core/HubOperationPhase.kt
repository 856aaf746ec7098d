/*
 * Progress steps reported in HubOperationStatus; a client polling GetOperation can stop once it
 * sees DONE or FAILED.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Steps of an operation in the order they usually run. DONE and FAILED are terminal.
 */
@Serializable
enum class HubOperationPhase {
    QUEUED,
    DOWNLOADING,
    VERIFYING,
    STAGING,
    STOPPING,
    INSTALLING,
    REMOVING,
    STARTING,
    HEALTH_CHECK,
    HANDOFF,
    DONE,
    FAILED,
}
