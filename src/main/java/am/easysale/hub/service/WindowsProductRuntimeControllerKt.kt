@file:JvmName("WindowsProductRuntimeControllerKt")

package am.easysale.hub.service

import com.sun.jna.platform.win32.Kernel32Util
import java.nio.file.Path

fun windowsProcessImagePath(process: ProcessHandle): String? {
    if (!isWindows()) {
        return process.info().command().orElse(null)
    }
    // Off Windows only the JDK command info is used. Native lookup failures and blank names fall
    // back to it, which can still give null.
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
    // Trailing slashes are trimmed from both paths, so a directory given with or without one
    // compares the same.
    val normalizedDirectory = normalizedPath(
        productDirectory
            .toAbsolutePath()
            .normalize()
            .toString()
    )
    val normalizedImage = normalizedPath(imagePath)
    // The "/" boundary matches C:\App\x.exe under C:\App but not C:\App2\x.exe, ignoring case.
    return normalizedImage.equals(normalizedDirectory, ignoreCase = true) ||
        normalizedImage.startsWith("$normalizedDirectory/", ignoreCase = true)
}

internal fun validateRelativeExecutable(
    value: String
) {
    val normalized = normalizedRelativeExecutable(value)
    // Backslashes become "/" first, so "bin\app.exe" passes while "..\app.exe", "\app.exe" and
    // "C:app.exe" throw IllegalArgumentException.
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

internal fun normalizedRelativeExecutable(value: String): String =
    value.replace('\\', '/')

private fun normalizedPath(value: String): String =
    value.replace('\\', '/').trimEnd('/')
