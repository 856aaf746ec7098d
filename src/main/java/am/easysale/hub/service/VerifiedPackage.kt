/*
 * Pairs release package metadata with a file path.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleasePackage
import java.nio.file.Path

data class VerifiedPackage(
    val metadata: ReleasePackage,
    val file: Path,
)
