package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * The answer to JOIN_ROOM: the peers already in the room, this peer's stage status and when the
 * meeting started (ISO-8601), or that the peer waits in the waiting room until the host lets it in.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
    val stageStatus: String? = null,
    val waitlisted: Boolean = false,
    val startedAt: String? = null,
) : BasePayloadModel()
