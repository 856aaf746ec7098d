/*
 * The urgency of a release; REQUIRED_ONLY automatic updates take both REQUIRED and CRITICAL
 * releases.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * How urgently a release should be installed. CRITICAL counts as required.
 */
@Serializable
enum class UpdatePolicy {
    OPTIONAL,
    REQUIRED,
    CRITICAL,
}
