package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/** The answer to GET_ROOM_STATE: the room's UUID and the peers in it. */
@Serializable
data class WebSocketRoomStateModel(
    val roomUUID: String? = null,
    val peers: List<WebSocketMeetingPeerUser> = emptyList(),
) : BasePayloadModel()
