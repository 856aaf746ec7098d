/*
 * Single-method interface, so a lambda can act as a command runner.
 */
package am.easysale.hub.service

fun interface TrustedCommandRunner {
    fun run(command: List<String>): TrustedCommandResult
}
