package am.easysale.hub.service

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

class AutomaticUpdateSignal {
    /**
     * Conflated, so repeated wakes while nobody waits collapse into one pending wake.
     */
    private val channel = Channel<Unit>(Channel.CONFLATED)

    fun wake() {
        channel.trySend(Unit)
    }

    // Returns when woken or once the timeout has elapsed, whichever comes first.
    suspend fun await(timeoutMillis: Long) {
        withTimeoutOrNull(timeoutMillis) {
            channel.receive()
        }
    }
}
