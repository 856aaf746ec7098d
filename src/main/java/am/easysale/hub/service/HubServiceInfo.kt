/*
 * Holds the Hub version string and parses it into a SemanticVersion.
 */
package am.easysale.hub.service

import am.easysale.hub.core.SemanticVersion

object HubServiceInfo {
    const val VERSION = "1.0.2"
}

fun hubCurrentVersion(): SemanticVersion =
    SemanticVersion.parse(HubServiceInfo.VERSION)
