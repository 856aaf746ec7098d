/*
 * Picks the path of the Bootstrap executable from an environment map and an OS name. The caller
 * supplies both, so nothing here reads the process environment or system properties itself.
 */
package am.easysale.hub.core

import java.nio.file.Path

private const val BOOTSTRAP_EXECUTABLE_ENV = "EASYSALE_HUB_BOOTSTRAP_EXECUTABLE"

/**
 * Locates the Bootstrap executable that applies a Hub self-update. A non-blank
 * EASYSALE_HUB_BOOTSTRAP_EXECUTABLE wins; otherwise the fixed place for the system is used, which
 * lies outside the Hub directory that the Bootstrap replaces.
 */
fun resolveHubBootstrapExecutablePath(environment: Map<String, String>, osName: String): Path {
    // The return inside let skips the OS lookup; an unset or blank value, such as only spaces,
    // falls through to it.
    environment[BOOTSTRAP_EXECUTABLE_ENV]
        ?.takeIf(String::isNotBlank)
        ?.let { return Path.of(it) }
    return when {
        // Checks run in order: "Windows 11" takes the first branch, "Mac OS X" the second, and
        // "Linux" or anything else the /opt path.
        osName.contains("windows", ignoreCase = true) ->
            Path.of("C:\\Program Files\\EasySale Hub Bootstrap\\easysale-hub-bootstrap.exe")
        osName.contains("mac", ignoreCase = true) ->
            Path.of("/Library/Application Support/EasySale Hub/Bootstrap/easysale-hub-bootstrap")
        else -> Path.of("/opt/easysale-hub-bootstrap/easysale-hub-bootstrap")
    }
}
