/*
 * Checks MacOsExternalApplicationTransaction against an Applications folder inside a temporary
 * directory, using fakes for reading Info.plist, copying bundles and running the application.
 * bundle writes a minimal app bundle whose version the fake reader returns, so every assertion
 * reads versions from disk. activate stages a bundle, detects the installed one and runs the
 * transaction over a layout, registry and journal store that all tests share. The tests cover a
 * successful swap, a failed start that restores everything, and recovery from journals left
 * mid-way through an activation and through a rollback. Each test ends by checking that no
 * temporary sibling is left in Applications and that the journal has been cleared.
 */
package am.easysale.hub.service

import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.MacOsTrustedApplications
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductRelease
import am.easysale.hub.core.SemanticVersion
import am.easysale.hub.core.UpdatePolicy
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MacOsExternalTransactionTest {
    @TempDir
    lateinit var root: Path

    private val id = ProductId.CLOUD_BRIDGE
    /**
     * Lazy because TempDir injects root after construction, so these paths must not be built
     * before the test runs.
     */
    private val app by lazy { root.resolve("Applications/CloudBridge.app") }
    /**
     * The trusted CloudBridge spec moved into the temporary Applications folder, so detection and
     * swapping happen there.
     */
    private val spec by lazy { MacOsTrustedApplications.cloudBridge.copy(applicationPath = app) }
    private val layout by lazy { ProductLayout(root.resolve("products")) }
    private val paths by lazy { layout.paths(id) }
    private val registry by lazy { FileInstallationRegistry(root.resolve("state.json")) }
    private val journals by lazy { ProductTransactionJournalStore(root.resolve("transactions")) }

    /** Reads a fake Info.plist written as key=value lines. */
    private val plist = object : MacOsBundleMetadataReader {
        override fun read(infoPlist: Path, key: String): String? =
            Properties().apply { Files.newBufferedReader(infoPlist).use { load(it) } }.getProperty(key)
    }

    /** Copies bundles as plain directory trees; moves and deletes are the interface's own. */
    private val files = object : MacOsBundleFileOperations {
        override fun copyBundle(source: Path, target: Path) {
            Files.createDirectories(target.parent)
            // walk lists each directory before its contents, and copying a directory creates an
            // empty one, so the tree is rebuilt top-down once target.parent exists.
            Files.walk(source).use { all -> all.forEach { Files.copy(it, target.resolve(source.relativize(it).toString())) } }
        }
    }

    /** Runs one version of the application at a time; starting failingVersion fails. */
    private inner class Runtime(var running: String?, private val failingVersion: String? = null) : MacOsApplicationRuntime {
        val calls = mutableListOf<String>()

        /**
         * Healthy only when the bundle exists and holds the version that is running, so a swap
         * that moved the wrong bundle shows up as unhealthy.
         */
        override suspend fun isHealthy(spec: MacOsTrustedApplicationSpec, applicationPath: Path) =
            Files.isDirectory(applicationPath) && running == version(applicationPath)

        override suspend fun start(spec: MacOsTrustedApplicationSpec, applicationPath: Path) {
            val version = version(applicationPath)
            calls += "start $version"
            // check throws before running is set, so after a failed start running keeps whatever
            // stop left, which is null.
            check(version != failingVersion) { "$version does not start" }
            running = version
        }

        override suspend fun stop(spec: MacOsTrustedApplicationSpec, applicationPath: Path) {
            calls += "stop"
            running = null
        }
    }

    private fun v(text: String) = SemanticVersion.parse(text)

    private fun version(bundle: Path) = plist.read(bundle.resolve("Contents/Info.plist"), "CFBundleShortVersionString")

    private fun bundle(at: Path, version: String) {
        Files.createDirectories(at.resolve("Contents/MacOS"))
        Files.writeString(at.resolve("Contents/MacOS/${spec.executableName}"), "")
        Files.writeString(
            at.resolve("Contents/Info.plist"),
            "CFBundleIdentifier=${spec.bundleIdentifier}\nCFBundleExecutable=${spec.executableName}\n" +
                "CFBundlePackageType=APPL\nCFBundleShortVersionString=$version\n",
        )
    }

    /**
     * Built anew for each call over the shared layout, registry and journal store; the spec
     * provider always returns the temporary spec.
     */
    private fun transaction(runtime: Runtime) =
        MacOsExternalApplicationTransaction(layout, registry, MacOsStagedBundleLocator(plist), files, runtime, { spec }, journals)

    /** Stages [version] and detects the installed application through the detector. */
    private suspend fun activate(runtime: Runtime, version: String): ProductTransactionResult {
        // Staged as app/CloudBridge.app under the product's staging directory, which activate
        // hands over as the prepared release's location.
        bundle(paths.staging.resolve("app/CloudBridge.app"), version)
        // requireNotNull fails the test if no installed bundle is detected at app.
        val existing = requireNotNull(MacOsExternalInstallationDetector(plist, listOf(spec)).detect(id))
        val release = ProductRelease(id, v(version), UpdatePolicy.OPTIONAL, emptyList())
        return transaction(runtime).activate(PreparedProductRelease(release, paths.staging), existing)
    }

    /**
     * The names left in Applications, used to check that no temporary .easysale-* sibling remains.
     */
    private fun applicationsEntries() = Files.list(app.parent).use { all -> all.map { it.fileName.toString() }.toList() }

    @Test
    fun `activation swaps in the new bundle, keeps the old one for rollback and registers it`() = runBlocking<Unit> {
        bundle(app, "1.0.0")
        val runtime = Runtime(running = "1.0.0")
        // The result names the product, the new version 2.0.0 and the replaced 1.0.0 as rollback.
        assertEquals(ProductTransactionResult(id, v("2.0.0"), v("1.0.0")), activate(runtime, "2.0.0"))
        assertEquals("2.0.0", runtime.running)
        // The running 1.0.0 is stopped once, before 2.0.0 starts.
        assertEquals(listOf("stop", "start 2.0.0"), runtime.calls)
        assertEquals("1.0.0", version(paths.rollback.resolve(app.fileName)))
        assertEquals(
            listOf(InstalledProduct(id, v("2.0.0"), v("1.0.0"), InstallationOrigin.EXTERNAL, app.toString(), null)),
            registry.state().products,
        )
        // Only the application remains in Applications, staging has been removed and the journal
        // is cleared.
        assertEquals(listOf(app.fileName.toString()), applicationsEntries())
        assertFalse(Files.exists(paths.staging))
        assertNull(journals.read(id))
    }

    @Test
    fun `a failed activation restores the old bundle and its rollback and leaves the registry as it was`() = runBlocking<Unit> {
        bundle(app, "1.0.0")
        // An existing 0.9.0 rollback checks that a failed activation restores the rollback as well
        // as the current bundle.
        bundle(paths.rollback.resolve(app.fileName), "0.9.0")
        val before = InstalledProduct(id, v("1.0.0"), v("0.9.0"), InstallationOrigin.EXTERNAL, app.toString())
        registry.put(before)
        val runtime = Runtime(running = "1.0.0", failingVersion = "2.0.0")
        // Starting 2.0.0 fails inside Runtime and surfaces as ProductActivationException.
        assertFailsWith<ProductActivationException> { activate(runtime, "2.0.0") }
        // 1.0.0 is running again after the failure, so the old bundle was restored and restarted.
        assertEquals("1.0.0", runtime.running)
        assertEquals("1.0.0", version(app))
        assertEquals("0.9.0", version(paths.rollback.resolve(app.fileName)))
        assertFalse(Files.exists(paths.rollbackPrevious))
        assertEquals(listOf(before), registry.state().products)
        assertEquals(listOf(app.fileName.toString()), applicationsEntries())
        assertNull(journals.read(id))
    }

    @Test
    fun `recovery of an activation or rollback stopped after the swap puts the old bundle back and starts it`() = runBlocking<Unit> {
        // The hidden sibling holds the old bundle moved aside; the journal below names it as
        // oldTemporaryPath.
        val old = app.resolveSibling(".${app.fileName}.easysale-old-t1")
        bundle(app, "2.0.0")
        bundle(old, "1.0.0")
        bundle(paths.rollback.resolve(app.fileName), "1.0.0")
        bundle(paths.staging.resolve("app/CloudBridge.app"), "2.0.0")
        journals.begin(
            ProductTransactionJournal(
                productId = id,
                kind = ProductTransactionKind.EXTERNAL_ACTIVATE,
                targetVersion = v("2.0.0"),
                applicationPath = app.toString(),
                newTemporaryPath = app.resolveSibling(".${app.fileName}.easysale-new-t1").toString(),
                oldTemporaryPath = old.toString(),
            ),
        )
        // At this phase the new bundle already sits at app and the old one is aside, so recovery
        // has to swap them back.
        journals.setPhase(id, ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_NEW)
        val runtime = Runtime(running = "2.0.0")
        // Runtime reports 2.0.0 running when recovery starts; afterwards 1.0.0 runs.
        transaction(runtime).recover(requireNotNull(journals.read(id)))
        assertEquals("1.0.0", runtime.running)
        assertEquals("1.0.0", version(app))
        assertEquals(listOf(app.fileName.toString()), applicationsEntries())
        // With nothing registered before, recovery leaves no rollback, no staging and no registry
        // entry.
        assertFalse(Files.exists(paths.rollback))
        assertFalse(Files.exists(paths.staging))
        assertEquals(emptyList(), registry.state().products)
        assertNull(journals.read(id))

        // A rollback stopped after it started 1.0.0: that process is stopped before 2.0.0 moves back.
        val before = InstalledProduct(id, v("2.0.0"), v("1.0.0"), InstallationOrigin.EXTERNAL, app.toString())
        registry.put(before)
        // app still holds 1.0.0 from the first recovery, the state after a rollback swap, while
        // the 2.0.0 bundle sits aside in this sibling.
        val preRollback = app.resolveSibling(".${app.fileName}.easysale-rollback-old-t2")
        bundle(preRollback, "2.0.0")
        bundle(paths.rollback.resolve(app.fileName), "1.0.0")
        bundle(paths.rollbackPrevious.resolve(app.fileName), "2.0.0")
        journals.begin(
            ProductTransactionJournal(
                productId = id,
                kind = ProductTransactionKind.EXTERNAL_ROLLBACK,
                installedBefore = before,
                targetVersion = v("1.0.0"),
                applicationPath = app.toString(),
                newTemporaryPath = app.resolveSibling(".${app.fileName}.easysale-rollback-new-t2").toString(),
                oldTemporaryPath = preRollback.toString(),
            ),
        )
        // At this phase 1.0.0 has already been started, so recovery stops it before starting 2.0.0
        // again, as the recorded calls show.
        journals.setPhase(id, ProductTransactionPhase.EXTERNAL_ROLLBACK_START)
        val rolledBack = Runtime(running = "1.0.0")
        transaction(rolledBack).recover(requireNotNull(journals.read(id)))
        assertEquals(listOf("stop", "start 2.0.0"), rolledBack.calls)
        assertEquals("2.0.0", version(app))
        assertEquals("1.0.0", version(paths.rollback.resolve(app.fileName)))
        assertEquals(listOf(app.fileName.toString()), applicationsEntries())
        // Recovery leaves no rollbackPrevious and puts back the registry entry from before the
        // rollback.
        assertFalse(Files.exists(paths.rollbackPrevious))
        assertEquals(listOf(before), registry.state().products)
        assertNull(journals.read(id))
    }
}
