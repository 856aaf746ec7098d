/*
 * Reads the automatic update mode from a JSON classpath resource. It decodes the whole owner
 * policy and returns only its mode.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode
import kotlinx.serialization.json.Json

class ResourceAutomaticUpdateSettingsStore(
    private val resourceName: String = "automatic-update-policy.json",
    private val classLoader: ClassLoader = ResourceAutomaticUpdateSettingsStore::class.java.classLoader,
) : AutomaticUpdateSettingsStore {
    /**
     * With unknown keys disallowed, any extra field in the resource makes decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = false }

    override fun load(): AutomaticUpdateMode {
        // A missing resource fails with IllegalArgumentException before any reading.
        val content = requireNotNull(classLoader.getResourceAsStream(resourceName)) {
            "Owner automatic update policy resource is missing: $resourceName"
        }.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        return json.decodeFromString<OwnerAutomaticUpdatePolicy>(content).mode
    }
}
