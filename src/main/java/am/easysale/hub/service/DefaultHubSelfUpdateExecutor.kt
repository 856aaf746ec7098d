/*
 * Runs a Hub self-update by preparing a release for the current version, resolving the installed
 * runtime, and aligning the staging root with that runtime's layout. It then publishes a handoff
 * plan and launches the bootstrap handoff. The runtime must be resolved before normalization,
 * because the executable's relative path decides whether staging is used as-is or narrowed to its
 * single component directory. If the launch throws, the published plan is revoked before the
 * original failure is rethrown. On success the caller gets the plan's target version.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

class DefaultHubSelfUpdateExecutor(
    private val dataRoot: Path,
    private val releasePreparer: HubSelfUpdateReleasePreparer,
    private val planPublisher: HubSelfUpdatePlanPublisher,
    private val runtimeResolver: HubSelfUpdateRuntimeResolver,
    private val handoffLauncher: HubBootstrapHandoffLauncher,
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    private val currentVersion: SemanticVersion = hubCurrentVersion(),
) : HubSelfUpdateExecutor {
    override suspend fun update(onProgress: (HubOperationPhase, Int) -> Unit): SemanticVersion {
        val prepared = releasePreparer.prepare(currentVersion, onProgress)
        val runtime = runtimeResolver.resolve()
        val normalizedPrepared = normalizePreparedRoot(prepared, runtime.executableRelativePath)
        val plan = planPublisher.publish(
            normalizedPrepared,
            idFactory(),
            runtime.targetDirectory,
            runtime.executableRelativePath,
            runtime.processIdsToWaitFor,
            false,
        )
        // Progress is reported before launching, because a successful handoff may not return
        // control in a way that allows later reports.
        onProgress(HubOperationPhase.HANDOFF, 95)
        try {
            handoffLauncher.launch(runtime, dataRoot)
        } catch (failure: Throwable) {
            // Revoking keeps a failed launch from leaving a published plan that still points at
            // the staging directory.
            try {
                planPublisher.revoke(plan, normalizedPrepared.stagingDirectory)
            } catch (cleanup: Throwable) {
                // The cleanup error is attached as suppressed, so the launch failure stays the one
                // that propagates.
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
        return plan.targetVersion
    }

    // Returns the release unchanged if the executable already sits directly under staging.
    // Otherwise it expects exactly one component whose directory holds it: with executable
    // "bin/hub", staging /s and component id "x", it returns staging /s/x when /s/x/bin/hub is a
    // real file.
    private fun normalizePreparedRoot(
        prepared: PreparedProductRelease,
        executableRelativePath: String,
    ): PreparedProductRelease {
        val staging = prepared.stagingDirectory.toAbsolutePath().normalize()
        val directExecutable = staging.resolve(executableRelativePath).normalize()
        // The startsWith check rejects a relative path whose ".." segments normalize outside
        // staging. NOFOLLOW_LINKS makes a symlink count as not a regular file.
        if (directExecutable.startsWith(staging) && Files.isRegularFile(directExecutable, LinkOption.NOFOLLOW_LINKS)) {
            return prepared
        }

        require(prepared.release.components.size == 1) {
            "Hub self-update release must stage as one target-root component"
        }
        val componentRoot = staging.resolve(prepared.release.components.single().id).normalize()
        // A component id containing separators or "..", such as "a/b", yields a parent other than
        // staging and is rejected.
        require(componentRoot.parent == staging) { "Hub self-update component root escaped staging" }
        val nestedExecutable = componentRoot.resolve(executableRelativePath).normalize()
        val nestedLayout = nestedExecutable.startsWith(componentRoot) &&
            Files.isRegularFile(nestedExecutable, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(nestedExecutable)
        require(nestedLayout) {
            "Hub self-update staging does not match the installed Hub root layout"
        }
        return prepared.copy(stagingDirectory = componentRoot)
    }
}
