/*
 * Wraps product id strings, orders them by their text and names the known products.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Identifies a product. The value is also used as the product's directory name, so it is a plain
 * lowercase id.
 */
@JvmInline
@Serializable
value class ProductId(val value: String) : Comparable<ProductId> {
    /**
     * Plain String comparison, so "cloud-bridge" sorts before "easysale-hub" and "scale-bridge".
     */
    override fun compareTo(other: ProductId): Int = value.compareTo(other.value)

    override fun toString(): String = value

    companion object {
        val EASYSALE_HUB = ProductId("easysale-hub")
        val CLOUD_BRIDGE = ProductId("cloud-bridge")
        val SCALE_BRIDGE = ProductId("scale-bridge")

        /**
         * The products offered to users; the Hub itself is not among them.
         */
        val publicProducts: List<ProductId> = listOf(CLOUD_BRIDGE, SCALE_BRIDGE)
    }
}
