package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * A plugin's dyte-config.json, served beside its page.
 */
@Serializable
data class PluginConfigResponse(val name: String? = null, val version: String? = null)
