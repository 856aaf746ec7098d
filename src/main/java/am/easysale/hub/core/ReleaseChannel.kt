/*
 * The channels a catalog can belong to; each HubCatalog records one.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The catalog channel a release is published on. Only STABLE is supported.
 */
@Serializable
enum class ReleaseChannel {
    STABLE,
}
