package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A peer that came into the waiting room. */
@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val userId: String? = null,
    val displayName: String? = null,
) : BasePayloadModel()
