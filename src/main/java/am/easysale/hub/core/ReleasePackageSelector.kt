/*
 * Chooses a component's package by exact match on both the operating system and the architecture
 * of the target.
 */
package am.easysale.hub.core

object ReleasePackageSelector {
    /**
     * Returns the one package of [component] built for the operating system and architecture of
     * [target]. No match, or more than one, throws IllegalStateException.
     */
    fun select(component: ReleaseComponent, target: PlatformTarget): ReleasePackage =
        component.packages.singleOrNull {
            // singleOrNull gives null both for no match and for several matches, such as two MACOS
            // ARM64 packages; both cases end in error.
            it.operatingSystem == target.operatingSystem && it.architecture == target.architecture
        } ?: error(
            "No single package of component ${component.id} for " +
                "${target.operatingSystem} ${target.architecture}"
        )
}
