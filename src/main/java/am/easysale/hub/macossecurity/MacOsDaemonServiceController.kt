/*
 * Abstracts launch daemon control, so callers depend on this interface rather than on native
 * SMAppService bindings.
 */
package am.easysale.hub.macossecurity

/**
 * Manages a launch daemon bundled in the running application, named by its plist in
 * Contents/Library/LaunchDaemons.
 */
interface MacOsDaemonServiceController {
    fun status(plistName: String): MacOsAppServiceStatus

    /**
     * register and unregister report the status read after the attempt, even when it failed.
     */
    fun register(plistName: String): MacOsDaemonServiceResult

    fun unregister(plistName: String): MacOsDaemonServiceResult

    /**
     * Opens System Settings at General > Login Items, where the user approves the daemon.
     */
    fun openSystemSettingsLoginItems()
}
