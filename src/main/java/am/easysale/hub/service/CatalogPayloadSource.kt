/*
 * Suspending loader of payload bytes for a given release channel; may return null.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleaseChannel

fun interface CatalogPayloadSource {
    suspend fun load(channel: ReleaseChannel): ByteArray?
}
