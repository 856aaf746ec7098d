/*
 * Wraps a random UUID string as the installation id; toString gives the bare string, not the
 * wrapper form.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Identifies one Hub installation.
 */
@JvmInline
@Serializable
value class InstallationId(val value: String) {
    override fun toString(): String = value

    companion object {
        fun create(): InstallationId = InstallationId(UUID.randomUUID().toString())
    }
}
