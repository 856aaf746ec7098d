/*
 * Runs a Windows service command, given as a list of strings, and returns its exit code and
 * output.
 */
package am.easysale.hub.service

fun interface WindowsServiceCommandRunner {
    fun run(
        command: List<String>
    ): WindowsServiceCommandResult
}
