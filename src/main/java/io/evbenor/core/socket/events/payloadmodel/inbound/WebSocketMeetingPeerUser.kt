package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A peer in the room, as the server describes it on join and in the room state. */
@Serializable
data class WebSocketMeetingPeerUser(
    val id: String,
    val userId: String? = null,
    val displayName: String? = null,
    val audioMuted: Boolean = true,
) : BasePayloadModel()
