/*
 * Supplies the trust anchor that both envelope verifiers use by default when none is passed.
 */
package am.easysale.hub.service

object EasySaleCatalogTrust {
    val ACTIVE: CatalogTrustAnchor =
        CatalogTrustAnchor(
            keyId = "install-2026-01",
            publicKeyDerBase64 =
                "MCowBQYDK2VwAyEACygAw2C00hsJZCLHsN48wl1PC9SUbpt0JY9WwdmaUrw=",
        )
}
