package am.easysale.hub.service

import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubResult

/**
 * Executes Hub commands.
 */
interface HubCommandHandler {
    /**
     * The returned result is written as the response before afterResponse runs.
     */
    suspend fun execute(command: HubCommand): HubResult

    /**
     * Called after the response with [result] for [command] has been written. Does nothing by default.
     */
    fun afterResponse(
        command: HubCommand,
        result: HubResult,
    ) = Unit
}
