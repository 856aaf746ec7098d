/*
 * Groups the repositories, registry, command handler and process that make up a Hub Service.
 */
package am.easysale.hub.service

data class HubServiceComponents(
    val catalogRepository: CatalogRepository,
    val productDirectoryRepository: ProductDirectoryRepository,
    val registry: InstallationRegistry,
    val commandHandler: HubCommandHandler,
    val process: HubServiceProcess,
)
