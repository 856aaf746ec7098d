/*
 * Holds one product's directories, as resolved by ProductLayout.paths beneath that product's root.
 */
package am.easysale.hub.service

import java.nio.file.Path

data class ProductPaths(
    val root: Path,
    val current: Path,
    val rollback: Path,
    val rollbackPrevious: Path,
    val uninstallCurrent: Path,
    val uninstallRollback: Path,
    val staging: Path,
)
