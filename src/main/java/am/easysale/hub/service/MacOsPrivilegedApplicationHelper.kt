/*
 * Contract for running one privileged helper command on macOS.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsPrivilegedHelperCommand

interface MacOsPrivilegedApplicationHelper {
    fun execute(command: MacOsPrivilegedHelperCommand)
}
