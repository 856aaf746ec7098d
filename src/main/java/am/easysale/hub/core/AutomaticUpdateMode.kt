/*
 * Sets how much the Hub updates products without being asked, from nothing at all to every
 * release.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Which published updates the Hub installs on its own: none, only REQUIRED or CRITICAL ones, or
 * all of them.
 */
@Serializable
enum class AutomaticUpdateMode {
    OFF,
    REQUIRED_ONLY,
    ALL,
}
