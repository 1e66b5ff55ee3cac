package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A peer that left the waiting room. */
@Serializable
data class WebSocketWaitlistPeerClosed(val id: String) : BasePayloadModel()
