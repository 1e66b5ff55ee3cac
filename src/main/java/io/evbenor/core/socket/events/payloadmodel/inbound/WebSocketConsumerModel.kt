package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A consumer the server made for this peer, of another peer's producer. */
@Serializable
data class WebSocketConsumerModel(
    val id: String,
    val peerId: String,
    val producerId: String,
    val kind: String,
    val rtpParameters: ConsumerRtpParameters,
    val appData: ConsumerAppData? = null,
) : BasePayloadModel()
