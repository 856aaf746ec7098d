/*
 * Non-suspending step that turns envelope bytes into another byte array, never null.
 */
package am.easysale.hub.service

fun interface CatalogEnvelopeVerifier {
    fun verify(envelopeBytes: ByteArray): ByteArray
}
