/*
 * Dispatches the single command-line argument to one of several modes: printing the version,
 * installing or uninstalling the Windows service, running under the Windows service host, serving
 * in the foreground, or checking remote metadata. Every mode that runs the hub first reads
 * settings from the environment and builds its process or repositories through
 * HubServiceComposition. Anything but exactly one recognized argument prints the usage text.
 */
package am.easysale.hub.service

import am.easysale.hub.core.OperatingSystem
import am.easysale.hub.core.windowsNamedPipePath

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    runHubService(args)
}

fun runHubService(
    args: Array<String>,
    windowsShortcutScope: WindowsShortcutScope = WindowsShortcutScope.ALL_USERS,
) {
    // singleOrNull yields null for zero or several arguments, so "--serve --version" falls through
    // to the usage branch.
    when (args.singleOrNull()) {
        "--version" -> println(HubServiceInfo.VERSION)
        "--install-windows-service" -> WindowsHubServiceInstaller().install()
        "--uninstall-windows-service" -> WindowsHubServiceInstaller().uninstall()
        WINDOWS_SERVICE_ARGUMENT -> {
            val settings = HubServiceSettings.fromEnvironment()
            // The process is built inside the lambda handed to the host, not before the host is
            // created.
            WindowsHubServiceHost { HubServiceComposition.createWindows(settings).process }.runDispatcher()
        }
        "--serve" -> runBlocking {
            val settings = HubServiceSettings.fromEnvironment()
            println("EasySale Hub Service ${HubServiceInfo.VERSION}")
            val platform = JvmPlatformDetector.current()
            // On Windows the printed endpoint is the named pipe path derived from namedPipeId;
            // elsewhere it is the configured socket path.
            if (platform.operatingSystem == OperatingSystem.WINDOWS) {
                println("pipe=${windowsNamedPipePath(settings.namedPipeId)}")
            } else {
                println("socket=${settings.socketPath}")
            }
            println("catalog=${settings.catalogObjectPath}")
            println("products=${settings.productsObjectPath}")
            if (settings.allowFilesystemTestRuntime) {
                println("WARNING: filesystem test runtime is enabled; no real application is started.")
            }
            // windowsShortcutScope is used only by this foreground mode; the Windows service
            // branch does not pass it.
            HubServiceComposition.createForCurrentPlatform(settings, windowsShortcutScope).process.runUntilStopped()
        }
        "--check-catalog" -> runBlocking {
            val settings = HubServiceSettings.fromEnvironment()
            val catalog = HubServiceComposition.createCatalogRepository(settings).fetch()
            val products = HubServiceComposition.createProductDirectoryRepository(settings).fetch()
            // releases counts entries in the catalog, while products counts entries in the
            // separately fetched product directory.
            println("EasySale Hub metadata OK: channel=${catalog.channel}, releases=${catalog.products.size}, products=${products.products.size}")
        }
        else -> {
            println("EasySale Hub Service ${HubServiceInfo.VERSION}")
            println("Usage: --version | --check-catalog | --serve | --windows-service | --install-windows-service | --uninstall-windows-service")
        }
    }
}
