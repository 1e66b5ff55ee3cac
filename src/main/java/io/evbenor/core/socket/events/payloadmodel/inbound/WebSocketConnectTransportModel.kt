package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The answer to CONNECT_WEBRTC_TRANSPORT: the transport that was connected. */
@Serializable
data class WebSocketConnectTransportModel(val id: String? = null) : BasePayloadModel()
