/*
 * Writes and withdraws the single self-update plan file that hands a staged Hub release to the
 * Bootstrap. publish builds a Plan from a PreparedProductRelease and the runtime details, using
 * absolute, normalized paths and the release's version, and replaces plan.json in one atomic
 * write. revoke deletes that file first and then the staging directory. Every instance writes the
 * same path under its data root, so a second publish overwrites the first.
 */
package am.easysale.hub.service

import am.easysale.hub.core.SemanticVersion
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Publishes the self-update plan that the Bootstrap reads from <dataRoot>/self-update/plan.json
 * when it is started with --apply <dataRoot>.
 *
 * The plan atomically replaces the previous one, as FileInstallationRegistry writes, so the
 * Bootstrap never sees a partial plan.
 */
class HubSelfUpdatePlanPublisher(dataRoot: Path) {
    /**
     * Normalizing here makes a relative or dotted dataRoot resolve to one fixed absolute file.
     */
    private val planFile = dataRoot.toAbsolutePath().normalize().resolve("self-update").resolve("plan.json")
    private val json = FileInstallationRegistry.defaultJson()

    /**
     * The Bootstrap replaces the contents of targetDirectory with stagingDirectory once every
     * process in processIds has ended.
     */
    @Serializable
    data class Plan(
        val planId: String,
        val stagingDirectory: String,
        val targetDirectory: String,
        val executableRelativePath: String,
        val processIds: List<Long>,
        val allowDowngrade: Boolean,
        val targetVersion: SemanticVersion,
    )

    fun publish(
        prepared: PreparedProductRelease,
        planId: String,
        targetDirectory: Path,
        executableRelativePath: String,
        processIds: List<Long>,
        allowDowngrade: Boolean,
    ): Plan {
        // Paths are stored absolute and normalized, so reading them does not depend on the
        // reader's working directory.
        val plan = Plan(
            planId = planId,
            stagingDirectory = prepared.stagingDirectory.toAbsolutePath().normalize().toString(),
            targetDirectory = targetDirectory.toAbsolutePath().normalize().toString(),
            executableRelativePath = executableRelativePath,
            processIds = processIds,
            allowDowngrade = allowDowngrade,
            targetVersion = prepared.release.version,
        )
        writeFileAtomically(planFile, json.encodeToString(Plan.serializer(), plan))
        return plan
    }

    /**
     * Removes the published plan and the staged release it names, so the Bootstrap has nothing
     * to apply.
     */
    fun revoke(plan: Plan, stagingDirectory: Path) {
        // The plan goes first, so a failure between the two steps leaves no plan pointing at a
        // half-deleted staging directory.
        Files.deleteIfExists(planFile)
        stagingDirectory.toFile().deleteRecursively()
    }
}
