/*
 * Sends bundle copy, move and delete either to a local implementation or to a privileged helper. A
 * path goes to the helper only when it parses as a privileged application slot and the predicate
 * says that slot's path needs privilege; every other path goes to the local operations. Helper
 * commands carry the product id, the slot or slots and a transaction token, all taken from the
 * parsed reference.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsPrivilegedApplicationSlot
import am.easysale.hub.core.MacOsPrivilegedHelperCommand
import am.easysale.hub.core.parseMacOsPrivilegedApplicationPath
import java.nio.file.Files
import java.nio.file.Path

class PrivilegeAwareMacOsBundleFileOperations(
    private val local: MacOsBundleFileOperations = DittoMacOsBundleFileOperations(),
    private val helper: MacOsPrivilegedApplicationHelper = MacOsPrivilegedHelperClient(),
    private val requiresPrivilege: (Path) -> Boolean = { path ->
        !Files.isWritable(path.parent)
    },
) : MacOsBundleFileOperations {
    override fun copyBundle(source: Path, target: Path) {
        val targetRef = parseMacOsPrivilegedApplicationPath(target)
        if (targetRef != null && requiresPrivilege(targetRef.path)) {
            // Only the three *_NEW slots may be privileged copy targets. Any other slot throws
            // IllegalArgumentException before the helper is called.
            require(
                targetRef.slot in
                    setOf(
                        MacOsPrivilegedApplicationSlot.UPDATE_NEW,
                        MacOsPrivilegedApplicationSlot.REPAIR_NEW,
                        MacOsPrivilegedApplicationSlot.ROLLBACK_NEW,
                    ),
            ) { "Privileged bundle copy target is not allowed" }
            // A privileged copy must have a token: requireNotNull throws if the parsed target has
            // none. The source is sent as an absolute, normalized string so that it does not
            // depend on this process's working directory.
            helper.execute(
                MacOsPrivilegedHelperCommand.CopyBundleToSlot(
                    productId = targetRef.spec.productId,
                    sourcePath = source.toAbsolutePath().normalize().toString(),
                    targetSlot = targetRef.slot,
                    token = requireNotNull(targetRef.token),
                ),
            )
            return
        }
        local.copyBundle(source, target)
    }

    override fun moveBundle(source: Path, target: Path) {
        val sourceRef = parseMacOsPrivilegedApplicationPath(source)
        val targetRef = parseMacOsPrivilegedApplicationPath(target)
        // Privilege is needed if either side needs it. Paths that do not parse as slots drop out
        // here, so when neither side parses, the move stays local.
        val privileged = listOfNotNull(sourceRef, targetRef).any { requiresPrivilege(it.path) }
        if (!privileged) {
            local.moveBundle(source, target)
            return
        }
        require(sourceRef != null && targetRef != null) {
            "Privileged macOS move must stay inside trusted application slots"
        }
        require(sourceRef.spec.productId == targetRef.spec.productId) {
            "Privileged macOS move cannot cross products"
        }
        // Tokens from both sides are deduplicated, and exactly one distinct value must remain. For
        // example, source token A with a null target token gives A, and A on both sides gives A; A
        // with B, or null on both sides, throws IllegalStateException.
        val token =
            listOfNotNull(sourceRef.token, targetRef.token)
                .distinct()
                .singleOrNull()
                ?: error("Privileged macOS move requires exactly one transaction token")
        helper.execute(
            MacOsPrivilegedHelperCommand.MoveSlot(
                productId = sourceRef.spec.productId,
                sourceSlot = sourceRef.slot,
                targetSlot = targetRef.slot,
                token = token,
            ),
        )
    }

    override fun deleteBundle(path: Path) {
        val pathRef = parseMacOsPrivilegedApplicationPath(path)
        // Unlike copy, delete accepts any slot and passes the token through as is, even when it is
        // null.
        if (pathRef != null && requiresPrivilege(pathRef.path)) {
            helper.execute(
                MacOsPrivilegedHelperCommand.DeleteSlot(
                    productId = pathRef.spec.productId,
                    slot = pathRef.slot,
                    token = pathRef.token,
                ),
            )
            return
        }
        local.deleteBundle(path)
    }
}
