/*
 * Drives WindowsHubServiceInstaller through a fake command runner that records each sc.exe command
 * line and answers with an exit code looked up by its verb, the second element of the command.
 * Each test runs install or uninstall and checks the recorded verb sequence, and which exit codes
 * pass and which end in IllegalStateException. Every installer built within a test shares the
 * commands list, so it is cleared before each further run. JUnit gives each test method a fresh
 * instance, so every test starts with the list empty.
 */
package am.easysale.hub.service

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class WindowsServiceInstallerTest {
    // Linux paths stand in for C:\Program Files, as java.nio parses paths the host's way.
    private val executable = "/pf/EasySale Hub/EasySale Hub.exe"
    private val commands = mutableListOf<List<String>>()

    /** Answers each sc.exe verb with the given exit code, 0 for the others, and records the calls. */
    private fun installer(codes: Map<String, Int>, osName: String = "Windows 11", current: String = executable) =
        WindowsHubServiceInstaller(
            environment = mapOf("PROGRAMFILES" to "/pf"),
            osName = osName,
            currentExecutable = { current },
            isRegularFile = { true },
            commandRunner = { command ->
                commands += command
                WindowsServiceCommandResult(codes[command[1]] ?: 0, "")
            },
        )

    private fun verbs() = commands.map { it[1] }

    @Test
    fun `install creates a missing service, reconfigures an existing one and accepts a running one`() {
        installer(mapOf("query" to 1060, "start" to 1056)).install()
        assertEquals(listOf("query", "create", "description", "failure", "failureflag", "start"), verbs())
        val create = commands[1]
        // The expected binPath value is the executable path in escaped quotes followed by
        // --windows-service, all wrapped in one outer pair of quotes, so the spaces in
        // "/pf/EasySale Hub/EasySale Hub.exe" stay inside a single value.
        assertEquals("\"\\\"$executable\\\" --windows-service\"", create[create.indexOf("binPath=") + 1])
        assertEquals("LocalSystem", create.last())

        commands.clear()
        installer(mapOf("query" to 0)).install()
        assertEquals(listOf("query", "config", "description", "failure", "failureflag", "start"), verbs())

        commands.clear()
        val failure = assertFailsWith<IllegalStateException> { installer(mapOf("query" to 1060, "start" to 1053)).install() }
        assertTrue("exit code 1053" in failure.message.orEmpty())
    }

    @Test
    fun `uninstall stops and deletes, accepting a stopped or missing service`() {
        installer(mapOf("stop" to 1062)).uninstall()
        assertEquals(listOf("query", "stop", "delete"), verbs())

        commands.clear()
        installer(mapOf("query" to 1060)).uninstall()
        // A query answering 1060 ends uninstall at once, with no stop or delete issued.
        assertEquals(listOf("query"), verbs())

        commands.clear()
        assertFailsWith<IllegalStateException> { installer(mapOf("stop" to 5)).uninstall() }
        // The failing stop ends the run, so delete is never reached.
        assertEquals(listOf("query", "stop"), verbs())
    }

    @Test
    fun `no sc_exe command runs off Windows or from a copy outside Program Files`() {
        assertFailsWith<IllegalArgumentException> { installer(emptyMap(), osName = "Linux").install() }
        assertFailsWith<IllegalArgumentException> { installer(emptyMap(), current = "/tmp/EasySale Hub.exe").uninstall() }
        assertEquals(emptyList(), commands)
    }
}
