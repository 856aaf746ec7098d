/*
 * Tests the Hub command handler built by HubServiceComposition.createUnix over a LoopbackStorage
 * catalog. It also covers the framed IPC session, the Unix socket server's refusal of a leftover
 * socket file, and the frame reader and wire codec. Each test gets a fresh storage, closed after
 * the test. handler() publishes the same two-product catalog, a directory and one icon before
 * building.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HubCommandsTest {
    @TempDir
    lateinit var dataRoot: Path

    private val storage = LoopbackStorage()
    /**
     * These four bytes are what the directory entry below describes, by size 4 and by their own
     * SHA-256, so the icon check passes.
     */
    private val icon = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    private fun handler(): HubCommandHandler {
        storage.publishCatalog(
            """{"productId":"cloud-bridge","version":"1.4.0","updatePolicy":"REQUIRED","components":[]},""" +
                """{"productId":"scale-bridge","version":"2.0.0","updatePolicy":"OPTIONAL","components":[]}""",
        )
        storage.objects["v3/install/icons/cloud.png"] = icon
        // The scale-bridge entry is listed before cloud-bridge but has a higher displayOrder, so
        // the result order must come from displayOrder and not from listing order.
        storage.publishProducts(
            """{"productId":"scale-bridge","displayName":"ScaleBridge","displayOrder":2},""" +
                """{"productId":"cloud-bridge","displayName":"CloudBridge","displayOrder":1,""" +
                """"icon":{"objectPath":"v3/install/icons/cloud.png","sizeBytes":4,"sha256":"${sha256Hex(icon)}"}}""",
        )
        // The settings place every data file under this test's temporary dataRoot.
        return HubServiceComposition.createUnix(storage.settings(dataRoot)).commandHandler
    }

    @AfterEach
    fun stop() = storage.close()

    @Test
    fun `ListProducts puts the Hub first, then the directory by displayOrder, with cached icons`() = runBlocking {
        val products = (handler().execute(HubCommand.ListProducts) as HubResult.ProductList).products
        // The Hub is not in the directory yet comes first, followed by displayOrder 1 and then 2.
        assertEquals(listOf(ProductId.EASYSALE_HUB, ProductId.CLOUD_BRIDGE, ProductId.SCALE_BRIDGE), products.map { it.productId })
        val cloud = products[1]
        assertEquals(InstallationState.NOT_INSTALLED, cloud.state)
        assertEquals(SemanticVersion.parse("1.4.0"), cloud.targetVersion)
        // The icon is copied to a local file whose bytes equal the published ones.
        assertTrue(icon.contentEquals(Files.readAllBytes(Path.of(cloud.iconFilePath!!))))
        // The scale-bridge entry has no icon in the directory, so it has no path.
        assertNull(products[2].iconFilePath)
    }

    @Test
    fun `CheckUpdate reports one product and fails for one outside the directory`() = runBlocking {
        val handler = handler()
        val status = (handler.execute(HubCommand.CheckUpdate(ProductId.SCALE_BRIDGE)) as HubResult.ProductStatusResult).product
        assertEquals(SemanticVersion.parse("2.0.0"), status.targetVersion)
        // unknown has no directory entry, so execute throws instead of returning a Failure.
        assertFailsWith<IllegalArgumentException> { handler.execute(HubCommand.CheckUpdate(ProductId("unknown"))) }
        // Ends the block with Unit so the test method returns void; otherwise the assertion's
        // exception would be its return value.
        Unit
    }

    @Test
    fun `CheckClientUpdate offers only a newer catalog version`() = runBlocking {
        val handler = handler()
        // 1.3.2 is older than the catalog's 1.4.0, so 1.4.0 is offered.
        val older = handler.execute(HubCommand.CheckClientUpdate(ProductId.CLOUD_BRIDGE, SemanticVersion.parse("1.3.2"))) as HubResult.UpdateAdvisory
        assertEquals(SemanticVersion.parse("1.4.0"), older.targetVersion)
        val same = handler.execute(HubCommand.CheckClientUpdate(ProductId.CLOUD_BRIDGE, SemanticVersion.parse("1.4.0"))) as HubResult.UpdateAdvisory
        // An equal version gets an advisory with neither a target nor a policy.
        assertNull(same.targetVersion)
        assertNull(same.updatePolicy)
    }

    @Test
    fun `the automatic update mode is the owner policy and cannot be changed`() = runBlocking {
        val handler = handler()
        assertEquals(HubResult.AutomaticUpdateSettingsResult(AutomaticUpdateMode.REQUIRED_ONLY), handler.execute(HubCommand.GetAutomaticUpdateSettings))
        // Setting a mode is answered with a Failure result, not an exception.
        val refused = handler.execute(HubCommand.SetAutomaticUpdateMode(AutomaticUpdateMode.ALL)) as HubResult.Failure
        assertEquals("AUTOMATIC_UPDATE_POLICY_LOCKED", refused.code)
    }

    @Test
    fun `unknown operation ids are not found`() = runBlocking {
        val handler = handler()
        assertEquals("OPERATION_NOT_FOUND", (handler.execute(HubCommand.GetOperation("missing")) as HubResult.Failure).code)
        // Acknowledging an unknown handoff uses the same code as looking up an unknown operation.
        assertEquals("OPERATION_NOT_FOUND", (handler.execute(HubCommand.AcknowledgeSelfUpdateHandoff("missing")) as HubResult.Failure).code)
    }

    @Test
    fun `a framed session answers a request, fails a thrown command and ignores a bad frame`() = runBlocking {
        val handler = handler()
        // Writes one frame holding body, runs a full session over it, and returns whatever the
        // session wrote.
        fun session(body: String): ByteArray {
            val input = ByteArrayOutputStream().also { HubFrameIo.writeFrame(it, body.toByteArray()) }.toByteArray()
            val output = ByteArrayOutputStream()
            runBlocking { handleHubIpcSession(ByteArrayInputStream(input), output, handler) }
            return output.toByteArray()
        }
        val reply = HubFrameIo.readFrame(ByteArrayInputStream(session("""{"requestId":"r1","command":{"type":"GetAutomaticUpdateSettings"}}""")))
        // The reply wraps the result with the same request id, r1.
        assertEquals("""{"requestId":"r1","result":{"type":"AutomaticUpdateSettingsResult","mode":"REQUIRED_ONLY"}}""", reply.decodeToString())
        val failed = HubFrameIo.readFrame(ByteArrayInputStream(session("""{"requestId":"r2","command":{"type":"CheckUpdate","productId":"unknown"}}""")))
        // The exception for the unknown product becomes an INTERNAL_ERROR failure reply instead of
        // ending the session with an error.
        assertTrue(failed.decodeToString().contains("\"code\":\"INTERNAL_ERROR\""))
        // decodeRequest does not accept Shutdown, as the last test shows, so this frame gets no
        // reply at all.
        assertEquals(0, session("""{"requestId":"r3","command":{"type":"Shutdown"}}""").size)
        // A session cancelled during its command writes no reply and runs no afterResponse.
        val afterResponses = mutableListOf<HubResult>()
        val hanging = object : HubCommandHandler {
            override suspend fun execute(command: HubCommand): HubResult = awaitCancellation()
            override fun afterResponse(command: HubCommand, result: HubResult) { afterResponses += result }
        }
        val input = ByteArrayOutputStream().also { HubFrameIo.writeFrame(it, """{"requestId":"r4","command":{"type":"ListProducts"}}""".toByteArray()) }
        val output = ByteArrayOutputStream()
        // UNDISPATCHED runs the session at once until it suspends in awaitCancellation, so
        // cancelAndJoin cancels it in the middle of the command.
        launch(start = CoroutineStart.UNDISPATCHED) { handleHubIpcSession(ByteArrayInputStream(input.toByteArray()), output, hanging) }.cancelAndJoin()
        assertEquals(0, output.size())
        assertTrue(afterResponses.isEmpty())
    }

    @Test
    fun `a leftover socket file is refused on every serve, not taken for a running server`() = runBlocking {
        val socket = Files.createFile(dataRoot.resolve("left.sock"))
        val server = UnixSocketHubServer(socket, handler())
        // Repeated so the test shows a first refusal leaves the server refusing the second serve
        // the same way.
        repeat(2) {
            assertTrue(assertFailsWith<IllegalArgumentException> { server.serve() }.message!!.contains("already exists"))
        }
    }

    @Test
    fun `frames and the codec reject oversized, truncated and unknown input`() {
        // A prefix declaring a huge length fails as an invalid size, even though no body bytes
        // follow.
        assertFailsWith<IllegalArgumentException> { HubFrameIo.readFrame(ByteArrayInputStream(byteArrayOf(0x7f, 0, 0, 0))) }
        // Five bytes are declared and only two follow, so reading ends in EOFException.
        assertFailsWith<EOFException> { HubFrameIo.readFrame(ByteArrayInputStream(byteArrayOf(0, 0, 0, 5, 1, 2))) }
        // Only two of the four prefix bytes are present.
        assertFailsWith<EOFException> { HubFrameIo.readFrame(ByteArrayInputStream(byteArrayOf(0, 0))) }
        assertFailsWith<SerializationException> { HubWireCodec.decodeRequest("""{"requestId":"x","command":{"type":"Shutdown"}}""".toByteArray()) }
        // A known command type with its productId decodes into the matching HubCommand.
        val request = HubWireCodec.decodeRequest("""{"requestId":"x","command":{"type":"Update","productId":"cloud-bridge"}}""".toByteArray())
        assertEquals(HubCommand.Update(ProductId.CLOUD_BRIDGE), request.command)
    }
}
