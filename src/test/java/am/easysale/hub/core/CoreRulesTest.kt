/*
 * Tests the core version parser and the per-platform package picker against exact and boundary
 * inputs.
 */
package am.easysale.hub.core

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CoreRulesTest {
    @Test
    fun `versions parse strictly and order by their numbers`() {
        assertEquals("1.4.0", SemanticVersion.parse("1.4.0").toString())
        assertTrue(SemanticVersion.parse("1.4.0") > SemanticVersion.parse("1.3.2"))
        // The comparison is numeric: 10 beats 9, although "1.10.0" sorts before "1.9.9" as text.
        assertTrue(SemanticVersion.parse("1.10.0") > SemanticVersion.parse("1.9.9"))
        assertEquals(SemanticVersion.parse("2.0.0"), SemanticVersion.parse("2.0.0"))
        // Rejected in turn: two parts, a leading zero, a pre-release suffix, letters, and empty
        // text.
        listOf("1.2", "01.2.3", "1.2.3-beta", "a.b.c", "").forEach { text ->
            assertFailsWith<IllegalArgumentException>(text) { SemanticVersion.parse(text) }
        }
    }

    @Test
    fun `the package selector takes the one package of the target platform`() {
        // Builds a package whose path and name come from the platform pair, so the test packages
        // differ only by platform.
        fun pkg(os: OperatingSystem, arch: CpuArchitecture) =
            ReleasePackage("v3/install/$os-$arch.zip", "$os-$arch.zip", 10, "00", PackageArchive.ZIP, os, arch)
        val linuxX64 = pkg(OperatingSystem.LINUX, CpuArchitecture.X64)
        val component = ReleaseComponent(
            "app",
            listOf(pkg(OperatingSystem.WINDOWS, CpuArchitecture.X64), linuxX64, pkg(OperatingSystem.LINUX, CpuArchitecture.ARM64)),
        )
        // Exactly one of the three packages matches Linux x64, so that one is returned.
        assertEquals(linuxX64, ReleasePackageSelector.select(component, PlatformTarget(OperatingSystem.LINUX, CpuArchitecture.X64)))
        assertFailsWith<IllegalStateException> {
            // No macOS entry exists, so selection fails with IllegalStateException rather than
            // returning null.
            ReleasePackageSelector.select(component, PlatformTarget(OperatingSystem.MACOS, CpuArchitecture.ARM64))
        }
        // More than one matching entry counts as none.
        assertFailsWith<IllegalStateException> {
            ReleasePackageSelector.select(component.copy(packages = component.packages + linuxX64), PlatformTarget(OperatingSystem.LINUX, CpuArchitecture.X64))
        }
    }
}
