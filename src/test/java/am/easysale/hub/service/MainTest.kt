/*
 * Captures standard output around runHubService and checks that --version prints only the version,
 * while no arguments or more than one flag print the two-line usage.
 */
package am.easysale.hub.service

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class MainTest {
    /** Runs the start with [args] and returns the lines it printed. */
    private fun printed(vararg args: String): List<String> {
        val out = ByteArrayOutputStream()
        val original = System.out
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(PrintStream(out, true))
        try {
            runHubService(arrayOf(*args))
        } finally {
            // Restored in finally, so later tests print to the real output even if the start
            // throws.
            System.setOut(original)
        }
        // The trailing newline yields an empty last element, which dropLast removes.
        return out.toString().lines().dropLast(1)
    }

    @Test
    fun `version prints the version and anything but one flag prints the usage`() {
        assertEquals(listOf("1.0.2"), printed("--version"))
        val usage = listOf(
            "EasySale Hub Service 1.0.2",
            "Usage: --version | --check-catalog | --serve | --windows-service | --install-windows-service | --uninstall-windows-service",
        )
        assertEquals(usage, printed())
        assertEquals(usage, printed("--version", "--serve"))
    }
}
