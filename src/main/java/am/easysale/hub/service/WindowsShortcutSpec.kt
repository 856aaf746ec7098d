/*
 * Holds a shortcut display name and rejects it on construction if it is blank, longer than 80
 * characters, or contains a character Windows forbids in file names.
 */
package am.easysale.hub.service

data class WindowsShortcutSpec(
    val displayName: String
) {
    init {
        require(
            displayName.isNotBlank() &&
                displayName.length <= 80 &&
                displayName.none { it in "\\/:*?\"<>|" }
        ) { "Invalid Windows shortcut display name" }
    }
}
