/*
 * Each suffix is matched after the ".<App>.easysale-" prefix; APPLICATION has no suffix, because
 * it is recognised by its exact path.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The places of a trusted application the privileged helper may touch: the application itself
 * and the hidden siblings the transactions create, named ".<App>.easysale-<suffix>-<token>".
 */
@Serializable
enum class MacOsPrivilegedApplicationSlot(internal val suffix: String?) {
    APPLICATION(null),
    UPDATE_NEW("new"),
    UPDATE_OLD("old"),
    REPAIR_NEW("repair-new"),
    REPAIR_OLD("repair-old"),
    ROLLBACK_NEW("rollback-new"),
    ROLLBACK_OLD("rollback-old"),
    UNINSTALL_OLD("uninstall-old"),
}
