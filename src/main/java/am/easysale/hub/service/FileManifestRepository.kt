/*
 * Turns a manifest reference, together with its product and platform context, into a
 * ComponentFileManifest.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ComponentFileManifest
import am.easysale.hub.core.FileManifestReference

interface FileManifestRepository {
    suspend fun fetch(
        reference: FileManifestReference,
        context: FileManifestContext,
    ): ComponentFileManifest
}
