/*
 * Names the two scopes a shortcut can target: all users or the current user.
 */
package am.easysale.hub.service

enum class WindowsShortcutScope {
    ALL_USERS,
    CURRENT_USER
}
