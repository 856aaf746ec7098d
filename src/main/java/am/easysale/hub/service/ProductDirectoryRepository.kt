/*
 * A suspending fetch that returns the current HubProductDirectory.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubProductDirectory

interface ProductDirectoryRepository {

    suspend fun fetch(): HubProductDirectory

}
