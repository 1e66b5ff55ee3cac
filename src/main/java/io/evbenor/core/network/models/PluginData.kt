package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * A plugin the user may launch: its page is served from baseURL.
 */
@Serializable
data class PluginData(
    val id: String,
    val name: String,
    val description: String? = null,
    val picture: String? = null,
    val baseURL: String,
)
