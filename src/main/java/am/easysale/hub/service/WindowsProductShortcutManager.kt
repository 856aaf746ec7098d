/*
 * Contract for putting a product's shortcut in place for a given executable, and for removing it
 * later using only the product id.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.file.Path

interface WindowsProductShortcutManager {
    fun install(
        productId: ProductId,
        executable: Path
    )
    fun remove(productId: ProductId)
}
