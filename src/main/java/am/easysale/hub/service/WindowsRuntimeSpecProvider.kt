package am.easysale.hub.service

fun interface WindowsRuntimeSpecProvider {
    /**
     * Null means the product has no Windows runtime spec.
     */
    fun specFor(productId: String): WindowsRuntimeSpec?
}
