package am.easysale.hub.service

import am.easysale.hub.core.SemanticVersion

private const val SELF_UPDATE_TARGET_ENV = "EASYSALE_HUB_SELF_UPDATE_TARGET_DIR"
private const val SELF_UPDATE_EXECUTABLE_ENV = "EASYSALE_HUB_SELF_UPDATE_EXECUTABLE_RELATIVE"

/**
 * Fixed version of this Hub build; it is parsed again on each call.
 */
fun hubCurrentVersion(): SemanticVersion =
    SemanticVersion.parse("1.0.2")
