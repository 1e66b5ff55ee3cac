package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The peer a stage or presenting event is about. */
@Serializable
data class WebSocketWebinarStagePeer(val id: String) : BasePayloadModel()
