/*
 * Suspending loader of envelope bytes for a given release channel; may return null.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleaseChannel

fun interface CatalogEnvelopeSource {
    suspend fun load(channel: ReleaseChannel): ByteArray?
}
