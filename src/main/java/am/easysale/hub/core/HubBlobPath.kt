/*
 * Builds content-addressed storage paths, so the same SHA-256 always maps to one blob object.
 */
package am.easysale.hub.core

object HubBlobPath {
    /**
     * Gives the storage object path of the content blob with the given SHA-256, under the approved
     * v3/install/ prefix.
     */
    fun forSha256(sha256: String): String = "v3/install/blobs/$sha256"
}
