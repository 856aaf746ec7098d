/*
 * Starting and health checking reduce to whether the activated directory exists, and stopping does
 * nothing.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.file.Files
import java.nio.file.Path

/**
 * Test double that verifies filesystem activation without performing package/OS integration.
 */
internal class FilesystemTestRuntimeController : ProductRuntimeController {
    override suspend fun start(
        productId: ProductId,
        currentDirectory: Path,
    ) {
        // Throws IllegalArgumentException when the path is missing or is not a directory.
        require(Files.isDirectory(currentDirectory)) { "Activated product directory is missing" }
    }

    override suspend fun stop(productId: ProductId) = Unit

    override suspend fun isHealthy(
        productId: ProductId,
        currentDirectory: Path,
    ): Boolean = Files.isDirectory(currentDirectory)
}
