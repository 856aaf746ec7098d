/*
 * Stores per-product transaction journals as JSON files in one directory, behind one lock. begin
 * writes a journal, setPhase reads the open one and rewrites it with a new phase, and complete
 * deletes it. read and readAll let recovery find what is still open. Every method takes the same
 * monitor, so the read and rewrite in setPhase never interleave with another call on this
 * instance.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

private const val JOURNAL_SUFFIX = ".json"

/**
 * Keeps at most one open transaction journal per product, as <directory>/<productId>.json.
 *
 * Every write atomically replaces the journal, as FileInstallationRegistry writes, so a crash
 * leaves either the previous or the new journal, never a partial one. A
 * stored journal that breaks ProductTransactionJournal's rules fails to decode with
 * IllegalArgumentException.
 */
class ProductTransactionJournalStore(directory: Path) {
    /**
     * Normalized once, so every journal path is built from the same absolute directory.
     */
    private val directory = directory.toAbsolutePath().normalize()
    private val json: Json = FileInstallationRegistry.defaultJson()
    private val lock = Any()

    /**
     * Opens the journal before any file changes, replacing an earlier one for the same product.
     */
    suspend fun begin(journal: ProductTransactionJournal) = synchronized(lock) {
        write(journal)
    }

    /**
     * Rewrites the phase of the product's open journal before the step runs.
     */
    suspend fun setPhase(productId: ProductId, phase: ProductTransactionPhase) = synchronized(lock) {
        // With no open journal this throws IllegalStateException, so a phase is never recorded
        // without a begin.
        val journal = checkNotNull(readFile(productId)) { "No open transaction journal for $productId" }
        write(journal.copy(phase = phase))
    }

    /**
     * Closes the product's journal by deleting it; closing one that is not open does nothing.
     */
    suspend fun complete(productId: ProductId) {
        synchronized(lock) {
            // Deleting the file is the whole close, and a missing file is not an error.
            Files.deleteIfExists(journalFile(productId))
        }
    }

    /**
     * Returns the product's open journal, or null when none is open.
     */
    suspend fun read(productId: ProductId): ProductTransactionJournal? = synchronized(lock) {
        readFile(productId)
    }

    /**
     * Returns every open journal, ordered by file name, for recovery at startup.
     */
    suspend fun readAll(): List<ProductTransactionJournal> = synchronized(lock) {
        if (!Files.isDirectory(directory)) return emptyList()
        // Leftover temporary files end in .tmp, so only complete journals match.
        val files = Files.list(directory).use { entries ->
            entries.filter { it.fileName.toString().endsWith(JOURNAL_SUFFIX) }.sorted().toList()
        }
        // One journal that fails to decode makes the whole call throw; no partial list is
        // returned.
        files.map(::decode)
    }

    /**
     * The file name is the product id's value plus .json, so a begin for the same product
     * overwrites the earlier journal.
     */
    private fun journalFile(productId: ProductId): Path = directory.resolve(productId.value + JOURNAL_SUFFIX)

    private fun readFile(productId: ProductId): ProductTransactionJournal? {
        val file = journalFile(productId)
        if (!Files.exists(file)) return null
        return decode(file)
    }

    private fun decode(file: Path): ProductTransactionJournal =
        json.decodeFromString(ProductTransactionJournal.serializer(), Files.readString(file, StandardCharsets.UTF_8))

    private fun write(journal: ProductTransactionJournal) {
        writeFileAtomically(journalFile(journal.productId), json.encodeToString(ProductTransactionJournal.serializer(), journal))
    }
}
