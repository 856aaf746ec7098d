/*
 * Fetches a release channel's catalog bytes from a payload source, decodes them as JSON into a
 * HubCatalog and accepts the result only if it names the requested channel.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubCatalog
import am.easysale.hub.core.ReleaseChannel
import kotlinx.serialization.json.Json

class JsonCatalogRepository(
    private val source: CatalogPayloadSource,
    private val json: Json = Json { ignoreUnknownKeys = false },
) : CatalogRepository {
    override suspend fun fetch(channel: ReleaseChannel): HubCatalog {
        val payload = requireNotNull(source.load(channel)) { "Catalog payload was not loaded" }
        require(payload.isNotEmpty()) { "Catalog payload is empty" }
        val catalog = json.decodeFromString<HubCatalog>(payload.decodeToString())
        require(catalog.channel == channel) {
            "Catalog channel ${catalog.channel} does not match requested channel $channel"
        }
        return catalog
    }
}
