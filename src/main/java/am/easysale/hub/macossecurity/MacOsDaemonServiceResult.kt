package am.easysale.hub.macossecurity

/**
 * The status after register or unregister, with the system's error text when the call failed.
 */
data class MacOsDaemonServiceResult(
    val status: MacOsAppServiceStatus,
    val errorMessage: String? = null,
)
