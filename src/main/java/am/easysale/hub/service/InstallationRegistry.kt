/*
 * Abstracts the suspending store of installed products. Callers read the whole HubPersistentState
 * and change it one product at a time.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubPersistentState
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId

/**
 * Records which products are installed. put and remove return the state after the change.
 */
interface InstallationRegistry {
    suspend fun state(): HubPersistentState

    suspend fun put(product: InstalledProduct): HubPersistentState

    suspend fun remove(productId: ProductId): HubPersistentState
}
