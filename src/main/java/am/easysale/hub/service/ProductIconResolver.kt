package am.easysale.hub.service

import am.easysale.hub.core.HubProductDefinition

interface ProductIconResolver {
    /**
     * Suspends and yields the icon value for a product as a String, or null when it has none.
     */
    suspend fun resolve(product: HubProductDefinition): String?
}
