/*
 * Recognises whether a path is a trusted macOS application or one of its hidden transaction
 * siblings, returning the slot and token. The parser walks MacOsTrustedApplications.all, matching
 * the bundle itself by exact path and siblings by parent directory, the ".<App>.easysale-" prefix
 * and a slot suffix.
 */
package am.easysale.hub.core

import java.nio.file.Path

/**
 * A path recognised as a slot of [spec]. The token is the transaction token from the sibling
 * name, and null for the application itself.
 */
data class MacOsPrivilegedApplicationPath(
    val path: Path,
    val slot: MacOsPrivilegedApplicationSlot,
    val spec: MacOsTrustedApplicationSpec,
    val token: String?,
)

/**
 * Compares after making [path] absolute and normalized. Any path that is not a trusted
 * application or one of its slot siblings gives null.
 */
fun parseMacOsPrivilegedApplicationPath(path: Path): MacOsPrivilegedApplicationPath? {
    val normalized = path.toAbsolutePath().normalize()
    /**
     * A root path has no file name and so cannot be any slot.
     */
    val name = normalized.fileName?.toString() ?: return null
    for (spec in MacOsTrustedApplications.all) {
        val applicationPath = spec.applicationPath.toAbsolutePath().normalize()
        if (normalized == applicationPath) {
            return MacOsPrivilegedApplicationPath(normalized, MacOsPrivilegedApplicationSlot.APPLICATION, spec, null)
        }
        if (normalized.parent != applicationPath.parent) continue
        // For /Applications/CloudBridge.app, ".CloudBridge.app.easysale-old-abc" leaves "old-abc",
        // which becomes UPDATE_OLD with token "abc". removePrefix returns the name unchanged when
        // the prefix is absent, which the next line tests.
        val rest = name.removePrefix(".${applicationPath.fileName}.easysale-")
        if (rest == name) continue
        for (slot in MacOsPrivilegedApplicationSlot.entries) {
            val suffix = slot.suffix ?: continue
            // "new-" cannot match "repair-new-...", since each suffix must start the remainder.
            val token = rest.removePrefix("$suffix-")
            // An empty token, as in ".CloudBridge.app.easysale-new-", matches no slot.
            if (token != rest && token.isNotEmpty()) {
                return MacOsPrivilegedApplicationPath(normalized, slot, spec, token)
            }
        }
    }
    return null
}
