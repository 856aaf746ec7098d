/*
 * Registers or removes the Hub as a Windows Service by running sc.exe through a replaceable
 * command runner. It does so only on Windows, and only when the current process is the Hub
 * executable installed under ProgramFiles. install and uninstall both check the OS first, then
 * check that the running executable matches the expected install path and exists as a file.
 * install updates the service if it exists or creates it if not, then sets its description,
 * recovery actions and failure flag, and starts it; uninstall stops and deletes it if present. Any
 * sc.exe step that fails throws an exception carrying that command's output or exit code.
 */
package am.easysale.hub.service

import com.sun.jna.platform.win32.WinError
import java.nio.file.Files
import java.nio.file.Path

private const val WINDOWS_HUB_INSTALL_DIRECTORY = "EasySale Hub"

private const val WINDOWS_HUB_EXECUTABLE_NAME = "EasySale Hub.exe"

internal const val WINDOWS_SERVICE_ARGUMENT = "--windows-service"

/**
 * Each constructor parameter defaults to the live environment, system property, process info, file
 * system or process runner.
 */
class WindowsHubServiceInstaller(
    private val environment: Map<String, String> = System.getenv(),
    private val osName: String = System.getProperty("os.name") ?: "",
    private val currentExecutable: () -> String? = { ProcessHandle.current().info().command().orElse(null) },
    private val isRegularFile: (Path) -> Boolean = Files::isRegularFile,
    private val commandRunner: WindowsServiceCommandRunner = ProcessWindowsServiceCommandRunner(),
) {
    fun install() {
        requireWindows()
        val executable = validatedInstalledExecutable()
        // sc.exe must receive "<executable>" --windows-service: the quotes keep the spaces in the
        // install path inside one executable path, and the flag stays outside them. The whole value
        // is quoted and its inner quotes escaped as \", so ProcessBuilder passes it unchanged and
        // the command-line parser of sc.exe reads it back as one argument.
        val binaryPath = "\"\\\"$executable\\\" $WINDOWS_SERVICE_ARGUMENT\""
        val query = commandRunner.run(listOf("sc.exe", "query", "EasySaleHubService"))
        // sc.exe query exits with 0 when the service exists, so it is reconfigured in place. It
        // exits with ERROR_SERVICE_DOES_NOT_EXIST when the service is absent, so it is created.
        // Any other code aborts before anything changes.
        when (query.exitCode) {
            0 -> runRequired(
                listOf(
                    "sc.exe",
                    "config",
                    "EasySaleHubService",
                    "binPath=",
                    binaryPath,
                    "start=",
                    "auto",
                    "DisplayName=",
                    "EasySale Hub Service",
                    "obj=",
                    "LocalSystem",
                ),
                "configuring Windows Service",
            )

            WinError.ERROR_SERVICE_DOES_NOT_EXIST -> runRequired(
                listOf(
                    "sc.exe",
                    "create",
                    "EasySaleHubService",
                    "binPath=",
                    binaryPath,
                    "start=",
                    "auto",
                    "DisplayName=",
                    "EasySale Hub Service",
                    "obj=",
                    "LocalSystem",
                ),
                "creating Windows Service",
            )

            else -> failCommand("querying Windows Service", query)
        }
        runRequired(
            listOf(
                "sc.exe",
                "description",
                "EasySaleHubService",
                "EasySale Hub privileged installation and update service",
            ),
            "setting Windows Service description",
        )
        // The failure count resets after 86400 seconds without a failure. The first failure
        // restarts the service after 5000 ms, the second after 15000 ms, and later failures take
        // no action.
        runRequired(
            listOf(
                "sc.exe",
                "failure",
                "EasySaleHubService",
                "reset=",
                "86400",
                "actions=",
                "restart/5000/restart/15000/none/0",
            ),
            "configuring Windows Service recovery",
        )
        // Flag 1 makes the recovery actions above also apply when the service stops with an error,
        // not only when its process crashes.
        runRequired(
            listOf("sc.exe", "failureflag", "EasySaleHubService", "1"),
            "enabling Windows Service failure actions",
        )
        val start = commandRunner.run(listOf("sc.exe", "start", "EasySaleHubService"))
        // ERROR_SERVICE_ALREADY_RUNNING is accepted, so running install again on a live service
        // succeeds.
        if (start.exitCode != 0 && start.exitCode != WinError.ERROR_SERVICE_ALREADY_RUNNING) {
            failCommand("starting Windows Service", start)
        }
    }

    fun uninstall() {
        requireWindows()
        // The returned path is unused; the call only enforces that uninstall runs from the
        // installed executable.
        validatedInstalledExecutable()
        val query = commandRunner.run(listOf("sc.exe", "query", "EasySaleHubService"))
        // An absent service means there is nothing to remove, so uninstall returns quietly.
        if (query.exitCode == WinError.ERROR_SERVICE_DOES_NOT_EXIST) {
            return
        }
        if (query.exitCode != 0) {
            failCommand("querying Windows Service", query)
        }
        val stop = commandRunner.run(listOf("sc.exe", "stop", "EasySaleHubService"))
        // ERROR_SERVICE_NOT_ACTIVE is accepted, so a service that is already stopped still gets
        // deleted.
        if (stop.exitCode != 0 && stop.exitCode != WinError.ERROR_SERVICE_NOT_ACTIVE) {
            failCommand("stopping Windows Service", stop)
        }
        runRequired(listOf("sc.exe", "delete", "EasySaleHubService"), "deleting Windows Service")
    }

    private fun validatedInstalledExecutable(): Path {
        val expected = expectedInstalledExecutable()
        // A null or blank command path throws. The path is made absolute and normalized so that it
        // compares in the same form as the expected path.
        val current = currentExecutable()?.takeIf(String::isNotBlank)?.let(Path::of)?.toAbsolutePath()?.normalize()
            ?: error("Current Hub executable path is unavailable")
        // The comparison ignores case. For example, c:\program files\easysale hub\easysale hub.exe
        // matches C:\Program Files\EasySale Hub\EasySale Hub.exe.
        require(current.toString().equals(expected.toString(), ignoreCase = true)) {
            "Windows Service registration is allowed only from the installed Hub executable: $expected"
        }
        require(isRegularFile(current)) {
            "Installed Hub executable is missing: $current"
        }
        return current
    }

    private fun expectedInstalledExecutable(): Path {
        // The key is matched ignoring case, so "PROGRAMFILES" is found as well. A missing or blank
        // value throws.
        val programFiles = environment.entries
            .firstOrNull { (key, _) -> key.equals("ProgramFiles", ignoreCase = true) }
            ?.value
            ?.takeIf(String::isNotBlank)
            ?: error("ProgramFiles is unavailable")
        return Path.of(programFiles, WINDOWS_HUB_INSTALL_DIRECTORY, WINDOWS_HUB_EXECUTABLE_NAME)
            .toAbsolutePath()
            .normalize()
    }

    private fun runRequired(command: List<String>, operation: String) {
        val result = commandRunner.run(command)
        if (result.exitCode != 0) {
            failCommand(operation, result)
        }
    }

    private fun failCommand(operation: String, result: WindowsServiceCommandResult): Nothing {
        // Blank output falls back to the exit code, for example "Failed while deleting Windows
        // Service: exit code 5".
        val detail = result.output.takeIf(String::isNotBlank) ?: "exit code ${result.exitCode}"
        error("Failed while $operation: $detail")
    }

    private fun requireWindows() {
        // The check is a substring match, so an os.name such as "Windows 11" passes.
        require(osName.contains("windows", ignoreCase = true)) {
            "Windows Service registration can run only on Windows"
        }
    }
}
