/*
 * Drives HubCommandHandler and the composed service against LoopbackStorage, which serves
 * cloud-bridge as a zip package and scale-bridge as a signed file manifest with per-file blobs.
 * withHub composes the Unix hub with a chosen runtime controller, and run submits a command and
 * polls its operation until it finishes. serve instead runs the whole process until it listens,
 * which covers start-up recovery and the scheduler. The recovery tests write the registry,
 * journals and product directories directly and then run recovery. The helpers read the products
 * tree and state.json under the temporary data root to see what was left on disk.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubBlobPath
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubOperationStatus
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import am.easysale.hub.service.ProductTransactionPhase.*
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProductLifecycleTest {
    @TempDir
    lateinit var dataRoot: Path

    /**
     * One storage per test instance, which JUnit creates for each test method by default; it is
     * closed after each test.
     */
    private val storage = LoopbackStorage()
    private val target = JvmPlatformDetector.current()
    private val cloud = ProductId.CLOUD_BRIDGE
    private val scale = ProductId.SCALE_BRIDGE

    @AfterEach
    fun closeStorage() = storage.close()

    @Test
    fun `install lays out zip and file manifest releases and records them`() = withHub { hub ->
        publish(zipRelease("1.0.0"), manifestRelease("1.0.0"))
        assertEquals(HubOperationPhase.DONE, hub.run(HubCommand.Install(cloud)).phase)
        val done = hub.run(HubCommand.Install(scale))
        assertEquals(SemanticVersion.parse("1.0.0"), done.currentVersion)
        assertEquals("cloud-bridge 1.0.0", read(cloud, "current/app/bin/run"))
        assertEquals("scale-bridge 1.0.0", read(scale, "current/app/bin/run"))
        // The manifest's SYMLINK entry becomes a link whose target is the relative name
        // shared.txt.
        assertEquals("shared.txt", Files.readSymbolicLink(product(scale).resolve("current/app/lib/current.txt")).toString())
        assertEquals(listOf(cloud to "1.0.0", scale to "1.0.0"), installed().map { it.productId to "${it.currentVersion}" })
    }

    @Test
    fun `update keeps a rollback, repair restores files, rollback swaps back, uninstall removes everything`() = withHub { hub ->
        publish(zipRelease("1.0.0"), manifestRelease("1.0.0"))
        hub.run(HubCommand.Install(cloud))
        hub.run(HubCommand.Install(scale))
        publish(zipRelease("1.1.0"), manifestRelease("1.1.0"))
        // Both packaging paths go through the same update and repair steps.
        for (id in listOf(cloud, scale)) {
            val updated = hub.run(HubCommand.Update(id))
            assertEquals("1.1.0 1.0.0", "${updated.currentVersion} ${updated.rollbackVersion}")
            assertEquals("$id 1.1.0", read(id, "current/app/bin/run"))
            // Update keeps the previous content as rollback.
            assertEquals("$id 1.0.0", read(id, "rollback/app/bin/run"))
            // One file is changed and another deleted, so Repair has to restore both a modified
            // file and a missing one to 1.1.0.
            product(id).resolve("current/app/bin/run").writeText("changed")
            Files.delete(product(id).resolve("current/app/lib/shared.txt"))
            assertEquals(HubOperationPhase.DONE, hub.run(HubCommand.Repair(id)).phase)
            assertEquals("$id 1.1.0", read(id, "current/app/bin/run"))
            assertEquals("shared", read(id, "current/app/lib/shared.txt"))
        }
        // Rollback trades current and rollback, so 1.0.0 becomes current and 1.1.0 becomes the
        // rollback.
        val rolledBack = hub.run(HubCommand.Rollback(cloud))
        assertEquals("1.0.0 1.1.0", "${rolledBack.currentVersion} ${rolledBack.rollbackVersion}")
        assertEquals("cloud-bridge 1.0.0", read(cloud, "current/app/bin/run"))
        assertEquals("cloud-bridge 1.1.0", read(cloud, "rollback/app/bin/run"))
        assertEquals(HubOperationPhase.DONE, hub.run(HubCommand.Uninstall(scale)).phase)
        assertFalse(product(scale).resolve("current").exists() || product(scale).resolve("rollback").exists())
        assertEquals(listOf(cloud), installed().map { it.productId })
        // Every operation has cleared its journal by the end.
        assertTrue(Files.list(dataRoot.resolve("transactions")).use { it.count() } == 0L)
    }

    @Test
    fun `refusals and a package whose sha256 does not match`() = withHub { hub ->
        publish(zipRelease("1.0.0", sha256 = "0".repeat(64)), manifestRelease("1.0.0"))
        val failed = hub.run(HubCommand.Install(cloud))
        assertEquals("FAILED INSTALL_FAILED", "${failed.phase} ${failed.failureCode}")
        assertFalse(product(cloud).resolve("current").exists())
        hub.run(HubCommand.Install(scale))
        assertEquals(listOf(scale), installed().map { it.productId })
        // failure expects an immediate refusal: these commands return Failure instead of an
        // accepted operation.
        assertEquals("ALREADY_INSTALLED", hub.failure(HubCommand.Install(scale)))
        // scale-bridge was installed once and never updated, so it has no rollback.
        assertEquals("NO_ROLLBACK", hub.failure(HubCommand.Rollback(scale)))
        listOf(HubCommand.Repair(cloud), HubCommand.Rollback(cloud), HubCommand.Uninstall(cloud)).forEach {
            assertEquals("NOT_INSTALLED", hub.failure(it))
        }
    }

    @Test
    fun `start recovers an update killed between the directory moves before it listens`() = runBlocking {
        publish(zipRelease("1.1.0"), manifestRelease("1.1.0"))
        val before = InstalledProduct(cloud, SemanticVersion.parse("1.0.0"))
        FileInstallationRegistry(dataRoot.resolve("state.json")).put(before)
        // The state of a crash during the staging move: the old 1.0.0 already sits in rollback,
        // and 1.1.0 is still in staging with no current directory.
        tree("rollback" to "1.0.0", "staging" to "1.1.0")
        ProductTransactionJournalStore(dataRoot.resolve("transactions")).begin(journal(ProductTransactionKind.MANAGED_ACTIVATE, MANAGED_ACTIVATE_MOVE_STAGING, before, SemanticVersion.parse("1.1.0")))
        // By the time serve reports listening, recovery has already put 1.0.0 back as current,
        // removed the other directories and cleared the journal.
        serve {
            assertEquals("1.0.0", read(cloud, "current/version"))
            assertFalse(product(cloud).resolve("rollback").exists() || product(cloud).resolve("staging").exists())
            assertEquals(listOf(before), installed())
            assertFalse(dataRoot.resolve("transactions/cloud-bridge.json").exists())
        }
    }

    @Test
    fun `the first scheduler cycle updates a required release and leaves an optional one`() = runBlocking {
        publish(zipRelease("1.0.0"), manifestRelease("1.0.0"))
        withHub { hub -> hub.run(HubCommand.Install(cloud)); hub.run(HubCommand.Install(scale)) }
        // cloud-bridge gets a CRITICAL release and scale-bridge an OPTIONAL one, both 1.1.0.
        publish(zipRelease("1.1.0", policy = "CRITICAL"), manifestRelease("1.1.0", policy = "OPTIONAL"))
        serve {
            // Waits up to ten seconds for cloud-bridge, the first registry entry, to move past
            // minor 0; the extra second gives the scheduler time to touch scale-bridge, which must
            // stay at 1.0.0.
            withTimeout(10_000) { while (installed().first().currentVersion.minor == 0) delay(50) }
            delay(1_000)
            assertEquals(listOf("1.1.0", "1.0.0"), installed().map { "${it.currentVersion}" })
        }
    }

    @Test
    fun `a failed activation puts the installed release back`() = runBlocking {
        // The unhealthy extra file makes scale-bridge's release fail the health check of the
        // controller below.
        publish(zipRelease("1.0.0"), manifestRelease("1.0.0", extra = "unhealthy"))
        val unhealthyWhenMarked = object : ProductRuntimeController {
            override suspend fun stop(productId: ProductId) = Unit
            override suspend fun start(productId: ProductId, currentDirectory: Path) = Unit
            // Healthy unless the current directory contains app/unhealthy.
            override suspend fun isHealthy(productId: ProductId, currentDirectory: Path) =
                !currentDirectory.resolve("app/unhealthy").exists()
        }
        withHub(unhealthyWhenMarked) { hub ->
            hub.run(HubCommand.Install(cloud))
            assertEquals("FAILED INSTALL_FAILED", hub.run(HubCommand.Install(scale)).let { "${it.phase} ${it.failureCode}" })
            assertFalse(product(scale).resolve("current").exists())
            // Now only cloud-bridge's 1.1.0 carries the marker, so its update fails while
            // scale-bridge's catalog entry is unchanged.
            publish(zipRelease("1.1.0", extra = "unhealthy"), manifestRelease("1.0.0"))
            val failed = hub.run(HubCommand.Update(cloud))
            assertEquals("FAILED UPDATE_FAILED", "${failed.phase} ${failed.failureCode}")
            assertEquals("cloud-bridge 1.0.0", read(cloud, "current/app/bin/run"))
            // The failed update leaves no rollback, and the registry entry keeps 1.0.0 with no
            // rollback version.
            assertFalse(product(cloud).resolve("rollback").exists())
            assertEquals(listOf(InstalledProduct(cloud, SemanticVersion.parse("1.0.0"))), installed())
            assertTrue(Files.list(dataRoot.resolve("transactions")).use { it.count() } == 0L)
        }
    }

    @Test
    fun `recovery undoes or finishes each managed kind from a mid-way phase`() = runBlocking {
        val v1 = SemanticVersion.parse("1.0.0")
        val v2 = SemanticVersion.parse("1.1.0")
        val registry = FileInstallationRegistry(dataRoot.resolve("state.json"))
        val store = ProductTransactionJournalStore(dataRoot.resolve("transactions"))
        // Built directly over the same registry and journal store that the checks read, so
        // recovery can run without composing the hub.
        val transaction = FilesystemProductTransaction(ProductLayout(dataRoot.resolve("products")), registry, FilesystemTestRuntimeController(), store)
        val withRollback = InstalledProduct(cloud, v2, v1)

        // The registry entry at the crash, the journal, the directories at the crash, then the
        // expected registry entry and directories afterwards.
        class Case(val registered: InstalledProduct?, val journal: ProductTransactionJournal, val disk: Array<Pair<String, String>>, val after: InstalledProduct?, val expected: Map<String, String>)
        // A crash in MOVE_CURRENT is undone back to 1.1.0 with rollback 1.0.0, and a first install
        // stopped in MOVE_STAGING is removed entirely. An activation already in REGISTRY is
        // finished, keeping 1.1.0 and rollback 1.0.0 and dropping staging. Both rollback phases
        // are undone to 1.1.0. A repair with partial current gets 1.1.0 back. An uninstall in
        // MOVE_ROLLBACK is undone, while one in REGISTRY is finished by deleting everything.
        val cases = listOf(
            Case(withRollback, journal(ProductTransactionKind.MANAGED_ACTIVATE, MANAGED_ACTIVATE_MOVE_CURRENT, withRollback, SemanticVersion.parse("1.2.0")),
                arrayOf("rollback" to "1.1.0", ".rollback-previous" to "1.0.0", "staging" to "1.2.0"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(null, journal(ProductTransactionKind.MANAGED_ACTIVATE, MANAGED_ACTIVATE_MOVE_STAGING, null, v1),
                arrayOf("current" to "1.0.0"), null, emptyMap()),
            Case(withRollback, journal(ProductTransactionKind.MANAGED_ACTIVATE, MANAGED_ACTIVATE_REGISTRY, InstalledProduct(cloud, v1), v2),
                arrayOf("current" to "1.1.0", "rollback" to "1.0.0", "staging" to "x"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(withRollback, journal(ProductTransactionKind.MANAGED_ROLLBACK, MANAGED_ROLLBACK_MOVE_TEMP, withRollback),
                arrayOf("current" to "1.0.0", ".rollback-previous" to "1.1.0"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(withRollback, journal(ProductTransactionKind.MANAGED_ROLLBACK, MANAGED_ROLLBACK_REGISTRY, withRollback),
                arrayOf("current" to "1.0.0", "rollback" to "1.1.0"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(withRollback, journal(ProductTransactionKind.MANAGED_REPAIR, MANAGED_REPAIR_MOVE_STAGING, withRollback, v2),
                arrayOf("current" to "partial", ".rollback-previous" to "1.1.0", "rollback" to "1.0.0"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(withRollback, journal(ProductTransactionKind.MANAGED_UNINSTALL, MANAGED_UNINSTALL_MOVE_ROLLBACK, withRollback),
                arrayOf(".uninstall-current" to "1.1.0", ".uninstall-rollback" to "1.0.0"), withRollback, mapOf("current" to "1.1.0", "rollback" to "1.0.0")),
            Case(null, journal(ProductTransactionKind.MANAGED_UNINSTALL, MANAGED_UNINSTALL_REGISTRY, withRollback),
                arrayOf(".uninstall-current" to "1.1.0", ".uninstall-rollback" to "1.0.0"), null, emptyMap()),
        )
        for (case in cases) {
            val label = "${case.journal.kind} ${case.journal.phase}"
            // Each case starts from an empty product directory and its own registry entry, or
            // none.
            product(cloud).toFile().deleteRecursively()
            if (case.registered == null) registry.remove(cloud) else registry.put(case.registered)
            tree(*case.disk)
            store.begin(case.journal)
            // externalTransaction is null because only managed kinds are recovered here.
            ProductTransactionRecovery(store, transaction, externalTransaction = null).recoverAll()
            // Maps each remaining directory to its version file, so hidden .rollback-previous or
            // .uninstall-* directories left over would show up in the comparison.
            val left = Files.list(product(cloud)).use { dirs -> dirs.toList() }.associate { "${it.fileName}" to it.resolve("version").readText() }
            assertEquals(case.expected, left, label)
            assertEquals(listOfNotNull(case.after), installed(), label)
            assertEquals(null, store.read(cloud), label)
        }
    }

    private fun product(id: ProductId): Path = dataRoot.resolve("products").resolve(id.value)

    private fun read(id: ProductId, path: String) = product(id).resolve(path).readText()

    /**
     * Reads state.json through a new registry each time, so it sees what the hub wrote.
     */
    private fun installed() = runBlocking { FileInstallationRegistry(dataRoot.resolve("state.json")).state().products }

    /** Writes each directory of cloud-bridge with a version file. */
    private fun tree(vararg directories: Pair<String, String>) = directories.forEach { (name, version) ->
        Files.createDirectories(product(cloud).resolve(name)).resolve("version").writeText(version)
    }

    /**
     * activeContentExistedBefore is true only for repair journals and null for the other kinds.
     */
    private fun journal(kind: ProductTransactionKind, phase: ProductTransactionPhase, before: InstalledProduct?, target: SemanticVersion? = null) =
        ProductTransactionJournal(productId = cloud, kind = kind, phase = phase, installedBefore = before, targetVersion = target, activeContentExistedBefore = true.takeIf { kind == ProductTransactionKind.MANAGED_REPAIR })

    /**
     * Composes the hub without starting its listener, so commands go straight to the handler; the
     * process is closed in finally even when the block fails.
     */
    private fun withHub(runtime: ProductRuntimeController = FilesystemTestRuntimeController(), block: suspend (HubCommandHandler) -> Unit) = runBlocking {
        val components = HubServiceComposition.createUnix(storage.settings(dataRoot), runtime)
        try {
            block(components.commandHandler)
        } finally {
            components.process.close()
        }
    }

    /** Runs the composed service, as --serve does, until [block] ends. */
    private suspend fun serve(block: suspend () -> Unit) {
        val process = HubServiceComposition.createUnix(storage.settings(dataRoot)).process
        val listening = CompletableDeferred<Unit>()
        coroutineScope {
            // Runs on the IO dispatcher and completes listening through its callback once it
            // accepts connections; close in finally stops it, so coroutineScope can return.
            launch(Dispatchers.IO) { process.runUntilStopped { listening.complete(Unit) } }
            try {
                withTimeout(10_000) { listening.await() }
                block()
            } finally {
                process.close()
            }
        }
    }

    /**
     * The command must be accepted; then GetOperation is polled every 20 ms until DONE or FAILED,
     * and after ten seconds withTimeout throws instead.
     */
    private suspend fun HubCommandHandler.run(command: HubCommand): HubOperationStatus {
        val accepted = execute(command)
        check(accepted is HubResult.Accepted) { "$command was not accepted: $accepted" }
        return withTimeout(10_000) {
            var status: HubOperationStatus
            do {
                delay(20)
                status = (execute(HubCommand.GetOperation(accepted.operationId)) as HubResult.OperationStatusResult).operation
            } while (status.phase != HubOperationPhase.DONE && status.phase != HubOperationPhase.FAILED)
            status
        }
    }

    /**
     * The cast fails the test if the command was accepted instead of refused.
     */
    private suspend fun HubCommandHandler.failure(command: HubCommand): String = (execute(command) as HubResult.Failure).code

    private fun publish(cloudRelease: String, scaleRelease: String) {
        storage.publishCatalog("$cloudRelease,$scaleRelease")
        storage.publishProducts("""{"productId":"cloud-bridge","displayName":"CloudBridge","displayOrder":1},{"productId":"scale-bridge","displayName":"ScaleBridge","displayOrder":2}""")
    }

    /**
     * Every release has bin/run naming product and version plus a shared file; extra adds a file
     * whose name and content are both extra.
     */
    private fun files(id: ProductId, version: String, extra: String?) =
        mapOf("bin/run" to "$id $version", "lib/shared.txt" to "shared") + listOfNotNull(extra?.let { it to it })

    private fun platform() = """"operatingSystem":"${target.operatingSystem}","architecture":"${target.architecture}""""

    /** Publishes a zip package of cloud-bridge and returns its release. */
    private fun zipRelease(version: String, policy: String = "REQUIRED", sha256: String? = null, extra: String? = null): String {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                files(cloud, version, extra).forEach { (path, text) -> out.putNextEntry(ZipEntry(path)); out.write(text.toByteArray()) }
            }
        }.toByteArray()
        // The path includes the version, so the zips of several versions can coexist in storage.
        val objectPath = "v3/install/cloud-bridge/$version/app.zip"
        storage.objects[objectPath] = zip
        // sha256 replaces the real digest when given, which is how the mismatch test is built.
        return """{"productId":"cloud-bridge","version":"$version","updatePolicy":"$policy","components":[{"id":"app","packages":[
            {"objectPath":"$objectPath","fileName":"app.zip","sizeBytes":${zip.size},"sha256":"${sha256 ?: sha256Hex(zip)}","archive":"ZIP",${platform()}}]}]}"""
    }

    /** Publishes a signed file manifest of scale-bridge and its blobs, and returns its release. */
    private fun manifestRelease(version: String, policy: String = "REQUIRED", extra: String? = null): String {
        // Each file's bytes are stored as a blob at HubBlobPath.forSha256 of their digest;
        // sizeBytes uses text.length, which equals the byte count for this ASCII text.
        val entries = files(scale, version, extra).map { (path, text) ->
            storage.objects[HubBlobPath.forSha256(sha256Hex(text.toByteArray()))] = text.toByteArray()
            """{"path":"$path","type":"FILE","sizeBytes":${text.length},"sha256":"${sha256Hex(text.toByteArray())}","mode":493}"""
        } + """{"path":"lib/current.txt","type":"SYMLINK","symlinkTarget":"shared.txt"}"""
        val envelope = storage.envelope("""{"productId":"scale-bridge","productVersion":"$version","componentId":"app",${platform()},"entries":[${entries.joinToString(",")}]}""")
        val objectPath = "v3/install/scale-bridge/$version/app.manifest.esim1"
        storage.objects[objectPath] = envelope
        // Install follows the fileManifest here, since the symlink asserted in the first test
        // exists only in the manifest; the manifest's size and digest come from the signed
        // envelope bytes.
        return """{"productId":"scale-bridge","version":"$version","updatePolicy":"$policy","components":[{"id":"app","packages":[
            {"objectPath":"v3/install/scale-bridge/$version/app.zip","fileName":"app.zip","sizeBytes":1,"sha256":"${"0".repeat(64)}","archive":"ZIP",${platform()},
             "fileManifest":{"objectPath":"$objectPath","sizeBytes":${envelope.size},"sha256":"${sha256Hex(envelope)}"}}]}]}"""
    }
}
