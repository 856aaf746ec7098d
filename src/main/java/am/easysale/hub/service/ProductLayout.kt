/*
 * Maps product ids, versions and component ids to directories under one absolute, normalized Hub
 * root, and rejects any result that lands outside its expected place. Each product gets a root
 * holding named slot directories; the shared .blobs and .cache directories sit directly under the
 * Hub root.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Path

class ProductLayout(root: Path) {
    private val root: Path = root.toAbsolutePath().normalize()

    fun paths(productId: ProductId): ProductPaths {
        val productRoot = root.resolve(productId.value).normalize()
        // An id containing separators or ".." normalizes somewhere else. For example, "a/b" gives
        // root/a/b, whose parent is root/a, so this throws.
        require(productRoot.parent == root) { "Product path escaped Hub root" }
        return ProductPaths(
            root = productRoot,
            current = productRoot.resolve("current"),
            rollback = productRoot.resolve("rollback"),
            rollbackPrevious = productRoot.resolve(".rollback-previous"),
            uninstallCurrent = productRoot.resolve(".uninstall-current"),
            uninstallRollback = productRoot.resolve(".uninstall-rollback"),
            staging = productRoot.resolve("staging"),
        )
    }

    fun blobCacheDirectory(): Path {
        val path = root.resolve(".blobs").normalize()
        require(path.parent == root) { "Blob cache path escaped Hub root" }
        return path
    }

    fun cacheDirectory(
        productId: ProductId,
        version: SemanticVersion,
        componentId: String,
    ): Path {
        // A component id is one lowercase letter followed by up to 63 lowercase letters, digits or
        // hyphens, so it is 1 to 64 characters long.
        require(componentId.matches(Regex("[a-z][a-z0-9-]{0,63}"))) {
            "Invalid component id: $componentId"
        }
        val path = root.resolve(".cache").resolve(productId.value).resolve(version.toString())
            .resolve(componentId)
            .normalize()
        // Product id and version get no pattern check here, so this prefix check is what rejects
        // values that climb out of .cache.
        require(path.startsWith(root.resolve(".cache"))) { "Package cache path escaped Hub root" }
        return path
    }
}
