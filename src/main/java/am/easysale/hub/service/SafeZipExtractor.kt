/*
 * Unpacks a ZIP archive into a directory that must not exist yet, checking each entry as it
 * streams. The entry count and the total uncompressed bytes are capped by ZipExtractionLimits.
 * Every entry name is normalized and must stay inside the target. Any failure removes the target
 * directory and rethrows.
 */
package am.easysale.hub.service

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.ZipInputStream
import kotlin.io.path.outputStream

class SafeZipExtractor(
    private val limits: ZipExtractionLimits = ZipExtractionLimits(),
) {
    fun extract(archive: Path, targetDirectory: Path) {
        require(Files.isRegularFile(archive)) { "ZIP package is missing" }
        // Requiring a fresh target means the cleanup on failure only deletes content this call
        // created.
        require(!Files.exists(targetDirectory)) { "ZIP target already exists" }
        val target = targetDirectory.toAbsolutePath().normalize()
        Files.createDirectories(target)
        var entryCount = 0
        var extractedBytes = 0L
        try {
            ZipInputStream(Files.newInputStream(archive)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    entryCount += 1
                    require(entryCount <= limits.maximumEntries) {
                        "ZIP package contains too many entries"
                    }
                    val normalizedName = normalizeEntryName(entry.name)
                    val destination = target.resolve(normalizedName).normalize()
                    // A second guard after name normalization; it also rejects an entry that
                    // resolves to the target itself.
                    require(destination.startsWith(target) && destination != target) {
                        "ZIP entry escaped staging directory"
                    }
                    if (entry.isDirectory) {
                        Files.createDirectories(destination)
                    } else {
                        Files.createDirectories(destination.parent)
                        // CREATE_NEW makes a duplicate file entry fail instead of overwriting the
                        // earlier one.
                        destination.outputStream(StandardOpenOption.CREATE_NEW).use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = zip.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                // The count spans all entries and is checked before each chunk is
                                // written. For example, with a 100-byte cap, a 90-byte file
                                // followed by a 20-byte chunk fails at 110.
                                extractedBytes += read
                                require(extractedBytes <= limits.maximumExtractedBytes) {
                                    "ZIP package exceeds extracted-size safety limit"
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    zip.closeEntry()
                }
            }
        } catch (failure: Throwable) {
            // Catching Throwable means limit and path failures also clear the partial output
            // before rethrowing.
            target.toFile().deleteRecursively()
            throw failure
        }
    }

    /**
     * Turns backslashes into slashes and rejects blank, absolute, drive-letter and dot-segment
     * names. It also drops empty segments, so a\b//c.txt becomes a/b/c.txt.
     */
    private fun normalizeEntryName(raw: String): String {
        val normalized = raw.replace('\\', '/')
        require(normalized.isNotBlank()) { "ZIP entry name is blank" }
        require(!normalized.startsWith('/')) { "ZIP entry uses an absolute path" }
        require(!Regex("^[A-Za-z]:").containsMatchIn(normalized)) { "ZIP entry uses a drive path" }
        val parts = normalized.split('/').filter { it.isNotEmpty() }
        require(parts.isNotEmpty()) { "ZIP entry name is invalid" }
        require(parts.none { it == "." || it == ".." }) { "ZIP entry contains path traversal" }
        return parts.joinToString("/")
    }
}
