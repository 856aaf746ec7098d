/*
 * A suspending source that returns the raw bytes for a given ProductIconReference.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductIconReference

interface ProductIconContentSource {
    suspend fun load(reference: ProductIconReference): ByteArray
}
