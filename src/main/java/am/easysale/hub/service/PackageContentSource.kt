/*
 * Interface for opening package content by object path as an input stream inside a suspend call.
 */
package am.easysale.hub.service

import java.io.InputStream

interface PackageContentSource {
    suspend fun open(objectPath: String): InputStream
}
