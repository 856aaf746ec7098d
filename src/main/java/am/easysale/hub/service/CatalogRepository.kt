/*
 * Suspending catalog fetch for a release channel; callers omitting the channel get STABLE.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubCatalog
import am.easysale.hub.core.ReleaseChannel

interface CatalogRepository {
    suspend fun fetch(channel: ReleaseChannel = ReleaseChannel.STABLE): HubCatalog
}
