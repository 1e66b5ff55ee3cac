/*
 * Unwraps the user's plugin list from its data envelope; the list is required but may be empty.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * GET /v2/plugins/user: {data: {plugins: [...]}}.
 */
@Serializable
data class MultiplePluginResponse(val data: Plugins) {
    @Serializable
    data class Plugins(val plugins: List<PluginData>)
}
