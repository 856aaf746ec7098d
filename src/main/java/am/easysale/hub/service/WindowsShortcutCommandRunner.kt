/*
 * Runs a shortcut-related command, given as a list of strings, and returns no result.
 */
package am.easysale.hub.service

interface WindowsShortcutCommandRunner {
    fun run(command: List<String>)
}
