/*
 * Single-method source that, when called, supplies the current automatic update mode.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode

fun interface AutomaticUpdateSettingsStore {
    fun load(): AutomaticUpdateMode
}
