package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The reply is only checked to decode; its data is not read.
 */
@Serializable
data class StartLiveStreamResponse(val data: JsonObject? = null)
