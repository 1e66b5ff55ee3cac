/*
 * Unwraps a single plugin from its data envelope; both levels are required.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * GET /v2/plugins/view/{id}: {data: {plugin}}.
 */
@Serializable
data class PluginResponse(val data: Plugin) {
    @Serializable
    data class Plugin(val plugin: PluginData)
}
