package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/** The answer to JOIN_ROOM: the peers already in the room and this peer's stage status. */
@Serializable
data class WebSocketJoinRoomModel(
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
    val stageStatus: String? = null,
) : BasePayloadModel()
