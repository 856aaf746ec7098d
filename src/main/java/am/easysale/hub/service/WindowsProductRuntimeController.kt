/*
 * Starts, stops and health-checks products on Windows, each run either as a plain executable under
 * the product's current directory or as a Windows service, as the spec provider chooses. Process
 * products are found by the image path of every running process: any process whose image lies
 * under the managed directory counts as the product. Services are reached through the service
 * control manager with only the access rights each action needs. The top-level helpers handle path
 * matching and validation of the relative executable path.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.W32Service
import com.sun.jna.platform.win32.W32ServiceManager
import com.sun.jna.platform.win32.Winsvc
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WindowsProductRuntimeController(
    private val layout: ProductLayout,
    private val specs: WindowsRuntimeSpecProvider,
    private val shortcuts: WindowsProductShortcutManager = NoWindowsProductShortcuts,
    private val stopTimeoutMillis: Long = 15_000,
) : ProductRuntimeController {
    init {
        // The same timeout is used for each process's graceful wait, for its forced wait, and for
        // the service stop call.
        require(stopTimeoutMillis > 0) { "Windows runtime stop timeout must be positive" }
    }

    override suspend fun start(productId: ProductId, currentDirectory: Path) {
        withContext(Dispatchers.IO) {
            require(isWindows()) { "Windows runtime controller can run only on Windows" }
            when (val spec = requireSpec(productId)) {
                is WindowsRuntimeSpec.Process -> {
                    val executable = resolveExecutable(currentDirectory, spec)
                    // Launching only when nothing from the directory is running makes repeated
                    // starts harmless.
                    if (!isProductRunning(currentDirectory)) {
                        // The child's output goes nowhere and its input is closed, so no pipe is
                        // left open or can fill up.
                        ProcessBuilder(executable.toString())
                            .directory(executable.parent.toFile())
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start()
                            .outputStream
                            .close()
                    }
                    // Runs even when the product was already running, so a start also repairs a
                    // missing shortcut.
                    shortcuts.install(productId, executable)
                }
                is WindowsRuntimeSpec.Service -> withService(
                    spec,
                    Winsvc.SERVICE_QUERY_STATUS or Winsvc.SERVICE_START,
                ) { service -> service.startService() }
            }
        }
    }

    /**
     * Quietly does nothing if the spec is not a process spec, the directory is absent, or the
     * executable fails validation; unlike the public methods, it does not check the operating
     * system.
     */
    internal fun reconcileShortcut(productId: ProductId) {
        val spec = specs.specFor(productId) as? WindowsRuntimeSpec.Process ?: return
        val currentDirectory = layout.paths(productId).current
        if (!Files.isDirectory(currentDirectory)) return
        val executable = runCatching { resolveExecutable(currentDirectory, spec) }.getOrNull() ?: return
        shortcuts.install(productId, executable)
    }

    override suspend fun stop(productId: ProductId) {
        withContext(Dispatchers.IO) {
            require(isWindows()) { "Windows runtime controller can run only on Windows" }
            when (val spec = requireSpec(productId)) {
                is WindowsRuntimeSpec.Process -> stopProcess(productId, spec)
                is WindowsRuntimeSpec.Service -> withService(
                    spec,
                    Winsvc.SERVICE_STOP or Winsvc.SERVICE_QUERY_STATUS,
                ) { service -> service.stopService(stopTimeoutMillis) }
            }
        }
    }

    override suspend fun removeIntegration(productId: ProductId) {
        withContext(Dispatchers.IO) {
            require(isWindows()) { "Windows runtime controller can run only on Windows" }
            shortcuts.remove(productId)
        }
    }

    override suspend fun isHealthy(productId: ProductId, currentDirectory: Path): Boolean {
        return withContext(Dispatchers.IO) {
            if (!isWindows()) return@withContext false
            // A missing spec gives false here, while start and stop throw for it.
            when (val spec = specs.specFor(productId) ?: return@withContext false) {
                is WindowsRuntimeSpec.Process -> {
                    // If the executable cannot be resolved, the product is reported unhealthy even
                    // when processes from its directory are alive.
                    runCatching { resolveExecutable(currentDirectory, spec) }.getOrNull() ?: return@withContext false
                    isProductRunning(currentDirectory)
                }
                is WindowsRuntimeSpec.Service -> runCatching {
                    withService(spec, Winsvc.SERVICE_QUERY_STATUS) { service ->
                        service.queryStatus().dwCurrentState == Winsvc.SERVICE_RUNNING
                    }
                }.getOrDefault(false)
            }
        }
    }

    private fun stopProcess(productId: ProductId, spec: WindowsRuntimeSpec.Process) {
        val currentDirectory = layout.paths(productId).current
        // A missing directory means there is nothing to stop, so the method returns without error.
        if (!Files.exists(currentDirectory)) return
        // The result is unused; the call only enforces the directory and executable checks and
        // throws if they fail.
        resolveExecutable(currentDirectory, spec)
        val managedRoot = currentDirectory.toAbsolutePath().normalize()
        // Every process under the directory is selected, not just the one the spec names.
        val processes = ProcessHandle.allProcesses().filter { process ->
            windowsProcessImagePath(process)?.let { imagePath ->
                windowsProcessBelongsToProduct(imagePath, managedRoot)
            } ?: false
        }.toList()
        // All processes are asked to exit before any wait, so they shut down in parallel. With the
        // default 15 000 ms, a process that ignores both signals can delay the call by up to 30 s
        // before the check fails.
        processes.forEach { it.destroy() }
        processes.forEach { process ->
            if (process.isAlive && !waitForExit(process)) {
                check(process.destroyForcibly()) {
                    "Could not stop Windows process for $productId"
                }
                check(waitForExit(process)) {
                    "Windows process for $productId did not stop"
                }
            }
        }
    }

    /**
     * A timeout, interruption or other failure of the wait is treated as "not exited".
     */
    private fun waitForExit(process: ProcessHandle): Boolean = runCatching {
        process.onExit().get(stopTimeoutMillis, TimeUnit.MILLISECONDS)
    }.isSuccess

    private fun resolveExecutable(
        currentDirectory: Path,
        spec: WindowsRuntimeSpec.Process,
    ): Path {
        // Both paths are made absolute and normalized before comparing, so ".." segments are gone
        // before the containment check.
        val root = currentDirectory.toAbsolutePath().normalize()
        require(Files.isDirectory(root)) { "Activated product directory is missing" }
        val executable = root.resolve(
            normalizedRelativeExecutable(spec.relativeExecutable),
        ).toAbsolutePath().normalize()
        // Example: with root C:\p\current and relativeExecutable "..\other\a.exe", the result is
        // C:\p\other\a.exe. Its name elements do not start with those of the root, so it is
        // rejected.
        require(executable.startsWith(root)) {
            "Windows executable escapes the product current directory"
        }
        require(Files.isRegularFile(executable)) { "Windows executable is missing: $executable" }
        return executable
    }

    // A product counts as running when any process image lies below its managed directory.
    private fun isProductRunning(currentDirectory: Path): Boolean {
        val managedRoot = currentDirectory.toAbsolutePath().normalize()
        return ProcessHandle.allProcesses().anyMatch { process ->
            windowsProcessImagePath(process)?.let { imagePath ->
                windowsProcessBelongsToProduct(imagePath, managedRoot)
            } ?: false
        }
    }

    private fun requireSpec(productId: ProductId): WindowsRuntimeSpec =
        requireNotNull(specs.specFor(productId)) {
            "No trusted Windows runtime spec is configured for $productId"
        }

    private fun <T> withService(
        spec: WindowsRuntimeSpec.Service,
        desiredAccess: Int,
        block: (W32Service) -> T,
    ): T {
        require(isWindows()) { "Windows service runtime can run only on Windows" }
        // The handles close in reverse order, the service first and then the manager, even when
        // the block throws.
        return W32ServiceManager(null, null, Winsvc.SC_MANAGER_CONNECT).use { manager ->
            manager.openService(spec.serviceName, desiredAccess).use(block)
        }
    }
}

/**
 * Off Windows, only the command reported by the JDK is used. On Windows, the native full image
 * name is tried first, with flags 0. It falls back to the JDK command if the native call throws or
 * returns a blank string.
 */
fun windowsProcessImagePath(process: ProcessHandle): String? {
    if (!isWindows()) {
        return process.info().command().orElse(null)
    }
    return runCatching {
        Kernel32Util.QueryFullProcessImageName(
            process.pid().toInt(),
            0
        )
    }.getOrNull()
        ?.takeIf(String::isNotBlank)
        ?: process.info().command().orElse(null)
}

fun windowsProcessBelongsToProduct(
    imagePath: String,
    productDirectory: Path
): Boolean {
    val normalizedDirectory = normalizedPath(
        productDirectory
            .toAbsolutePath()
            .normalize()
            .toString()
    )
    val normalizedImage = normalizedPath(imagePath)
    // Matching ignores case and separator style. The appended "/" stops C:/app/current2/x.exe from
    // matching the directory C:/app/current.
    return normalizedImage.equals(normalizedDirectory, ignoreCase = true) ||
        normalizedImage.startsWith("$normalizedDirectory/", ignoreCase = true)
}

internal fun validateRelativeExecutable(
    value: String
) {
    // Examples: "bin\app.exe" passes as "bin/app.exe"; "C:\x.exe" fails on ':'; "bin//a.exe" fails
    // on its blank segment; "bin/app" fails for lacking ".exe".
    val normalized = normalizedRelativeExecutable(value)
    require(
        normalized.isNotBlank() &&
            !normalized.startsWith("/") &&
            ':' !in normalized &&
            normalized.split('/').none {
                it.isBlank() || it == "." || it == ".."
            } &&
            normalized.endsWith(".exe", ignoreCase = true)
    ) { "Invalid Windows runtime executable path" }
}

/**
 * Only swaps backslashes for slashes; it does not collapse or reject any segments.
 */
internal fun normalizedRelativeExecutable(value: String): String =
    value.replace('\\', '/')

/**
 * Trimming trailing slashes makes "C:/p/" and "C:/p" compare equal in the prefix check.
 */
private fun normalizedPath(value: String): String =
    value.replace('\\', '/').trimEnd('/')
