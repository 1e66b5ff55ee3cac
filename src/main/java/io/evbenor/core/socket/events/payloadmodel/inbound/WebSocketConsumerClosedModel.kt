package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A consumer closed or paused, by its id. */
@Serializable
data class WebSocketConsumerClosedModel(val id: String) : BasePayloadModel()
