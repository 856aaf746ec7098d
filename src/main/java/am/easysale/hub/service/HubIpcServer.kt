package am.easysale.hub.service

/**
 * Suspends while serving; as AutoCloseable it works with Kotlin's use block.
 */
interface HubIpcServer : AutoCloseable {
    suspend fun serve()
}
