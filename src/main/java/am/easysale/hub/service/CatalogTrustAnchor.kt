/*
 * Data class pairing a key id with a public key string, compared by value.
 */
package am.easysale.hub.service

data class CatalogTrustAnchor(
    val keyId: String,
    val publicKeyDerBase64: String,
)
