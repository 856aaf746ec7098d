/*
 * Contract for making the privileged helper reachable before it is used.
 */
package am.easysale.hub.service

interface MacOsPrivilegedHelperRegistration {
    fun ensureAvailable()
}
