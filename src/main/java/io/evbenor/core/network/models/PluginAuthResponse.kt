package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * POST /v2/plugins/authorize/{id}: {data: {token}}, the token the plugin's page is opened with.
 */
@Serializable
data class PluginAuthResponse(val data: PluginAuth) {
    @Serializable
    data class PluginAuth(val token: String)
}
