package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A room-node poll, kept as the server sent it. */
@Serializable
data class WebSocketPollModel(val poll: JsonObject? = null) : BasePayloadModel()
