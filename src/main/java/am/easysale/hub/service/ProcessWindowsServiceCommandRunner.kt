/*
 * Runs a command as a child process with stderr merged into stdout. It returns the exit code
 * together with the trimmed combined output, which is read fully before waiting for the process to
 * exit.
 */
package am.easysale.hub.service

class ProcessWindowsServiceCommandRunner : WindowsServiceCommandRunner {
    override fun run(command: List<String>): WindowsServiceCommandResult {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        return WindowsServiceCommandResult(process.waitFor(), output)
    }
}
