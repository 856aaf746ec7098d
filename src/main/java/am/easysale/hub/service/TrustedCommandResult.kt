/*
 * Holds a finished command's exit code together with its captured output.
 */
package am.easysale.hub.service

data class TrustedCommandResult(
    val exitCode: Int,
    val output: String,
)
