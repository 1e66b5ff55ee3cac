package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The answer to PRODUCE: the id the server gave the new producer. */
@Serializable
data class WebSocketProducerConnectModel(val id: String) : BasePayloadModel()
