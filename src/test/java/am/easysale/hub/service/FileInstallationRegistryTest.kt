/*
 * Tests that FileInstallationRegistry persists exactly and strictly. State survives new instances,
 * replacement and removal, and unknown JSON keys are refused.
 */
package am.easysale.hub.service

import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileInstallationRegistryTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `state json round trips through a new registry instance`() = runBlocking {
        val stateFile = directory.resolve("state.json")
        val registry = FileInstallationRegistry(stateFile)
        val cloud = InstalledProduct(ProductId.CLOUD_BRIDGE, SemanticVersion.parse("1.2.0"), SemanticVersion.parse("1.1.0"))
        val scale = InstalledProduct(
            ProductId.SCALE_BRIDGE,
            SemanticVersion.parse("2.0.1"),
            installationOrigin = InstallationOrigin.EXTERNAL,
            installationPath = "/Applications/Scale.app",
        )
        // Read before any put, so the check below shows that the installation id is kept across
        // writes and reloads.
        val id = registry.state().installationId
        registry.put(scale)
        registry.put(cloud)
        // A second put for the same product replaces it, and the reloaded list still has two
        // entries.
        registry.put(cloud.copy(currentVersion = SemanticVersion.parse("1.3.0")))

        val reread = FileInstallationRegistry(stateFile).state()
        assertEquals(id, reread.installationId)
        // The scale product was put first, yet cloud comes first on reload, so the stored order is
        // not the insertion order.
        assertEquals(listOf(ProductId.CLOUD_BRIDGE, ProductId.SCALE_BRIDGE), reread.products.map { it.productId })
        assertEquals(SemanticVersion.parse("1.3.0"), reread.products.first().currentVersion)
        assertEquals(scale, reread.products.last())

        // Removal goes through a separate instance, and the next state() of the first instance
        // reflects it.
        FileInstallationRegistry(stateFile).remove(ProductId.SCALE_BRIDGE)
        assertEquals(listOf(ProductId.CLOUD_BRIDGE), registry.state().products.map { it.productId })
        // A count of one means state.json alone is left after the puts and the remove.
        assertTrue(Files.list(directory).use { files -> files.count() } == 1L, "no temporary file is left")
    }

    @Test
    fun `a state file with an unknown key is refused`() {
        val stateFile = directory.resolve("state.json")
        // Decoding is strict: the extra key fails with SerializationException instead of being
        // dropped.
        Files.writeString(stateFile, """{"installationId":"x","products":[],"extra":1}""")
        assertFailsWith<SerializationException> { runBlocking { FileInstallationRegistry(stateFile).state() } }
    }
}
