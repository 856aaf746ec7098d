package am.easysale.hub.service

import java.nio.file.Path

/**
 * Both operations are keyed by product id.
 */
interface WindowsProductShortcutManager {
    fun install(
        productId: String,
        executable: Path
    )
    fun remove(productId: String)
}
