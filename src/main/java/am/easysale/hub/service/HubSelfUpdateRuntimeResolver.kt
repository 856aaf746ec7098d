/*
 * Supplies the HubSelfUpdateRuntime of the running Hub without suspending.
 */
package am.easysale.hub.service

/**
 * Resolves the runtime of the Hub that is running now. Not suspending.
 */
fun interface HubSelfUpdateRuntimeResolver {
    fun resolve(): HubSelfUpdateRuntime
}
