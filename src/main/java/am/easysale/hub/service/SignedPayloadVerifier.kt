/*
 * Contract for checking an envelope's signature and returning its payload bytes.
 */
package am.easysale.hub.service

interface SignedPayloadVerifier {
    fun verify(envelopeBytes: ByteArray): ByteArray
}
