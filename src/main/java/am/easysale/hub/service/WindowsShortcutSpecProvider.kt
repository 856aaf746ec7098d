package am.easysale.hub.service

fun interface WindowsShortcutSpecProvider {
    /**
     * Null means no shortcut for that product.
     */
    fun specFor(productId: String): WindowsShortcutSpec?
}
