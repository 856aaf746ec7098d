/*
 * Runs a command as a child process and throws with the exit code and the combined output unless
 * the process exits with 0.
 */
package am.easysale.hub.service

class SystemWindowsShortcutCommandRunner : WindowsShortcutCommandRunner {

    override fun run(command: List<String>) {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block.
        // Because stderr is merged in, the failure message shows both streams.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        val exitCode = process.waitFor()
        check(exitCode == 0) {
            buildString {
                append("Windows shortcut command failed with exit code ")
                append(exitCode)
                if (output.isNotBlank()) {
                    append(": ")
                    append(output.trim())
                }
            }
        }
    }
}
