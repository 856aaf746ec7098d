/*
 * Runs the Hub's self-update handoff end to end, then checks the plan publisher on its own. The
 * first test starts the service as a separate JVM and passes its settings through environment
 * variables. It points the service at a LoopbackStorage catalog that offers a newer easysale-hub
 * zip and talks to it over its Unix domain socket, using framed JSON through send and connect. It
 * checks that the plan file was written and that the Bootstrap script was launched with --apply
 * and the data root. It then checks that acknowledging the handoff ends the service and removes
 * its socket. The second test calls HubSelfUpdatePlanPublisher directly, confirms the written plan
 * decodes back to the returned one, and confirms that revoke deletes both the plan and the staging
 * directory.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductRelease
import am.easysale.hub.core.SemanticVersion
import am.easysale.hub.core.UpdatePolicy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HubSelfUpdateTest {
    @TempDir
    lateinit var root: Path

    /**
     * The platform of the running JVM; the published package carries its operating system and
     * architecture, so the service finds a package that matches wherever the test runs.
     */
    private val target = JvmPlatformDetector.current()

    @Test
    fun `a Hub update publishes its plan, launches the Bootstrap and the service closes once acknowledged`() {
        LoopbackStorage().use { storage ->
            val zip = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { out -> out.putNextEntry(ZipEntry("bin/hub")); out.write("hub 1.0.3".toByteArray()) }
            }.toByteArray()
            // Stored under the same object path the catalog's package names, so the service's
            // download resolves to these bytes; sizeBytes and sha256 below come from the same
            // array.
            storage.objects["v3/install/easysale-hub/1.0.3/app.zip"] = zip
            storage.publishCatalog(
                """{"productId":"easysale-hub","version":"1.0.3","updatePolicy":"OPTIONAL","components":[{"id":"app","packages":[
                {"objectPath":"v3/install/easysale-hub/1.0.3/app.zip","fileName":"app.zip","sizeBytes":${zip.size},"sha256":"${sha256Hex(zip)}",
                "archive":"ZIP","operatingSystem":"${target.operatingSystem}","architecture":"${target.architecture}"}]}]}""",
            )
            storage.publishProducts("")
            // createDirectories returns root/hub/bin and parent gives root/hub, which holds the
            // older bin/hub content 1.0.2 and becomes the self-update target directory.
            val installedHub = Files.createDirectories(root.resolve("hub/bin")).parent.also { it.resolve("bin/hub").writeText("hub 1.0.2") }
            val bootstrap = root.resolve("bootstrap.sh").also {
                // The fake Bootstrap writes its arguments to bootstrap-args, which is how the test
                // sees the way the service invoked it; it must be executable for the service to
                // launch it.
                it.writeText("#!/bin/sh\necho \"$@\" > \"${root.resolve("bootstrap-args")}\"\n")
                it.toFile().setExecutable(true)
            }
            val settings = storage.settings(root.resolve("data"))
            // The service runs in its own process from the test classpath, so it can exit after
            // the acknowledgement without ending the test JVM; its combined output goes to
            // service.log.
            val service = ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "am.easysale.hub.service.MainKt", "--serve",
            ).redirectErrorStream(true).redirectOutput(root.resolve("service.log").toFile()).apply {
                // Carries the LoopbackStorage settings into the child process, plus the
                // self-update target directory, the executable path relative to it and the
                // Bootstrap to launch.
                environment() += mapOf(
                    "EASYSALE_HUB_FIREBASE_ENDPOINT" to settings.firebase.endpoint,
                    "EASYSALE_HUB_FIREBASE_BUCKET" to settings.firebase.bucket,
                    "EASYSALE_HUB_FIREBASE_API_KEY" to settings.firebase.apiKey,
                    "EASYSALE_HUB_CATALOG_OBJECT_PATH" to settings.catalogObjectPath,
                    "EASYSALE_HUB_PRODUCTS_OBJECT_PATH" to settings.productsObjectPath,
                    "EASYSALE_HUB_DATA_ROOT" to settings.dataRoot.toString(),
                    "EASYSALE_HUB_ALLOW_FILESYSTEM_TEST_RUNTIME" to "true",
                    "EASYSALE_HUB_TRUST_KEY_ID" to settings.trustAnchor.keyId,
                    "EASYSALE_HUB_TRUST_PUBLIC_KEY" to settings.trustAnchor.publicKeyDerBase64,
                    "EASYSALE_HUB_SELF_UPDATE_TARGET_DIR" to installedHub.toString(),
                    "EASYSALE_HUB_SELF_UPDATE_EXECUTABLE_RELATIVE" to "bin/hub",
                    "EASYSALE_HUB_BOOTSTRAP_EXECUTABLE" to bootstrap.toString(),
                )
            }.start()
            try {
                val socket = settings.socketPath
                // The Update reply carries the operation id; !! fails the test at once if the
                // reply has none.
                val operationId = Regex("\"operationId\":\"([^\"]+)\"")
                    .find(send(socket, """{"type":"Update","productId":"easysale-hub"}"""))!!.groupValues[1]
                var status = ""
                // Polls up to 200 times, sleeping 50 ms while the phase is not final, so about ten
                // seconds; after DONE or FAILED the loop still runs out its count without sleeping
                // and re-reads the final status.
                repeat(200) {
                    status = send(socket, """{"type":"GetOperation","operationId":"$operationId"}""")
                    if ("\"DONE\"" !in status && "\"FAILED\"" !in status) Thread.sleep(50)
                }
                assertTrue("\"phase\":\"DONE\"" in status && "\"currentVersion\":\"1.0.3\"" in status, status)
                val plan = settings.dataRoot.resolve("self-update/plan.json").readText()
                // Checked as text, so the pattern has to match the written JSON's formatting,
                // including the space after the colon.
                assertTrue("\"targetVersion\": \"1.0.3\"" in plan && installedHub.toString() in plan, plan)
                // The Bootstrap runs on its own after launch, so the test waits up to about five
                // seconds for its arguments file to appear.
                repeat(100) { if (!root.resolve("bootstrap-args").exists()) Thread.sleep(50) }
                assertEquals("--apply ${settings.dataRoot}", root.resolve("bootstrap-args").readText().trim())

                // Acknowledging with the same operation id is what lets the service close; the
                // reply must still show DONE.
                val acknowledged = send(socket, """{"type":"AcknowledgeSelfUpdateHandoff","operationId":"$operationId"}""")
                assertTrue("\"phase\":\"DONE\"" in acknowledged, acknowledged)
                assertTrue(service.waitFor(10, TimeUnit.SECONDS), "the service ends after the acknowledgement")
                // The socket file is gone once the process has ended.
                assertFalse(socket.exists())
            } finally {
                // Runs whether or not the assertions passed, so a service that never exits is not
                // left behind.
                service.destroyForcibly()
            }
        }
    }

    @Test
    fun `the plan is published atomically with every value and revoked with its staging`() {
        val staging = Files.createDirectories(root.resolve("staging/app"))
        val release = ProductRelease(ProductId.EASYSALE_HUB, SemanticVersion.parse("1.0.3"), UpdatePolicy.OPTIONAL, emptyList())
        val publisher = HubSelfUpdatePlanPublisher(root)
        // The plan takes its target version from the release; the remaining arguments are written
        // into the plan and must all survive the round trip checked below.
        val plan = publisher.publish(PreparedProductRelease(release, staging), "plan-1", root.resolve("hub"), "bin/hub", listOf(7L, 9L), false)
        val written = root.resolve("self-update/plan.json")
        assertEquals(SemanticVersion.parse("1.0.3"), plan.targetVersion)
        // Decoding the file with the registry's default Json and comparing it with the returned
        // plan shows that every field reached the file.
        assertEquals(
            plan,
            FileInstallationRegistry.defaultJson().decodeFromString(HubSelfUpdatePlanPublisher.Plan.serializer(), written.readText()),
        )
        // The directory holds only plan.json, so publishing leaves no other file beside the plan.
        assertEquals(listOf("plan.json"), Files.list(written.parent).use { files -> files.map { it.fileName.toString() }.toList() })
        publisher.revoke(plan, staging)
        assertFalse(written.exists())
        assertFalse(staging.exists())
    }

    /**
     * Each request opens a new connection, writes one frame that wraps the command with request id
     * t, and reads exactly one reply frame.
     */
    private fun send(socket: Path, command: String): String =
        connect(socket).use { channel ->
            HubFrameIo.writeFrame(Channels.newOutputStream(channel), """{"requestId":"t","command":$command}""".toByteArray())
            HubFrameIo.readFrame(Channels.newInputStream(channel)).decodeToString()
        }

    // The socket file appears at bind, a moment before the service listens, so a refused or
    // missing socket is tried again while the service starts.
    private fun connect(socket: Path): SocketChannel {
        repeat(200) {
            try {
                return SocketChannel.open(UnixDomainSocketAddress.of(socket))
            } catch (_: IOException) {
                Thread.sleep(50)
            }
        }
        // After the retries, one last attempt lets its exception escape, so the test fails with
        // the real cause.
        return SocketChannel.open(UnixDomainSocketAddress.of(socket))
    }
}
