/*
 * Shortcut manager whose install and remove calls do nothing, so no product shortcuts are created
 * or deleted.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.file.Path

internal object NoWindowsProductShortcuts : WindowsProductShortcutManager {
    override fun install(productId: ProductId, executable: Path) = Unit
    override fun remove(productId: ProductId) = Unit
}
