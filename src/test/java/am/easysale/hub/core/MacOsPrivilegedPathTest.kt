/*
 * Tests which paths the macOS privileged path parser accepts: trusted application bundles, and
 * their hidden sibling slots when they carry a non-empty token.
 */
package am.easysale.hub.core

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class MacOsPrivilegedPathTest {
    @Test
    fun `trusted applications and their hidden slot siblings parse, other paths do not`() {
        val app = "/Applications/CloudBridge.app"
        // The x/.. segment is normalized away, and the plain bundle parses with the APPLICATION
        // slot and no token.
        assertEquals(
            MacOsPrivilegedApplicationPath(Path.of(app), MacOsPrivilegedApplicationSlot.APPLICATION, MacOsTrustedApplications.cloudBridge, null),
            parseMacOsPrivilegedApplicationPath(Path.of("/Applications/x/../CloudBridge.app")),
        )
        // Each suffix word in the hidden name picks its slot, and the t1 after the last hyphen is
        // the token.
        listOf(
            "new" to MacOsPrivilegedApplicationSlot.UPDATE_NEW,
            "repair-new" to MacOsPrivilegedApplicationSlot.REPAIR_NEW,
            "rollback-old" to MacOsPrivilegedApplicationSlot.ROLLBACK_OLD,
            "uninstall-old" to MacOsPrivilegedApplicationSlot.UNINSTALL_OLD,
        ).forEach { (suffix, slot) ->
            val parsed = parseMacOsPrivilegedApplicationPath(Path.of("/Applications/.ScaleBridge.app.easysale-$suffix-t1"))
            assertEquals(Triple(slot, MacOsTrustedApplications.scaleBridge, "t1"), parsed?.let { Triple(it.slot, it.spec, it.token) })
        }
        // Refused in turn: an untrusted bundle, an empty token, an unknown slot word, an untrusted
        // hidden bundle, a folder outside /Applications, and a path inside a bundle.
        listOf(
            "/Applications/Other.app",
            "/Applications/.CloudBridge.app.easysale-new-",
            "/Applications/.CloudBridge.app.easysale-stale-t1",
            "/Applications/.Other.app.easysale-new-t1",
            "/tmp/.CloudBridge.app.easysale-new-t1",
            "/Applications/CloudBridge.app/Contents",
        ).forEach { path -> assertNull(parseMacOsPrivilegedApplicationPath(Path.of(path)), path) }
    }
}
