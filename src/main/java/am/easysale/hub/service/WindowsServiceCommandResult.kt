/*
 * Holds the exit code and text output returned from running one Windows service command.
 */
package am.easysale.hub.service

data class WindowsServiceCommandResult(
    val exitCode: Int,
    val output: String
)
