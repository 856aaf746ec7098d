/*
 * Describes how a product runs on Windows, either as a named service or as a process. Each form
 * checks its value when it is built, so an invalid spec cannot be created.
 */
package am.easysale.hub.service

sealed interface WindowsRuntimeSpec {
    data class Service(
        val serviceName: String
    ) : WindowsRuntimeSpec {
        init {
            // The name must be 1 to 128 letters, digits, dots, underscores or hyphens, so "My
            // Service" fails because of its space.
            require(Regex("[A-Za-z0-9._-]{1,128}").matches(serviceName)) {
                "Invalid Windows service name"
            }
        }
    }

    data class Process(
        val relativeExecutable: String
    ) : WindowsRuntimeSpec {
        init {
            validateRelativeExecutable(relativeExecutable)
        }
    }
}
