package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The peers the server picked for this peer's view. */
@Serializable
data class WebSocketSelectedPeersModel(val peerIds: List<String> = emptyList()) : BasePayloadModel()
