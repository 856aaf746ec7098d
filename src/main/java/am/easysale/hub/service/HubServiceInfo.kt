package am.easysale.hub.service

object HubServiceInfo {
    /**
     * A const, so callers compile this value in and need rebuilding after a change.
     */
    const val VERSION = "1.0.2"
}
