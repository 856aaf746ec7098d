/*
 * Pairs a product release with the directory where it was staged.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductRelease
import java.nio.file.Path

data class PreparedProductRelease(val release: ProductRelease, val stagingDirectory: Path)
