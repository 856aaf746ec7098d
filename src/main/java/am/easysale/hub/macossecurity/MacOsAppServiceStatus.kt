/*
 * A mirror of the SMAppService states, mapped from raw numbers by
 * SystemMacOsDaemonServiceController.
 */
package am.easysale.hub.macossecurity

/**
 * SMAppService status of a launch daemon.
 */
enum class MacOsAppServiceStatus {
    ENABLED,
    REQUIRES_APPROVAL,
    NOT_REGISTERED,
    NOT_FOUND,
}
