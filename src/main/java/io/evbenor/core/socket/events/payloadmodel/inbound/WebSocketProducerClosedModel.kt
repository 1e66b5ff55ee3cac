package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** One of this peer's producers that the server closed, by its id. */
@Serializable
data class WebSocketProducerClosedModel(val id: String) : BasePayloadModel()
