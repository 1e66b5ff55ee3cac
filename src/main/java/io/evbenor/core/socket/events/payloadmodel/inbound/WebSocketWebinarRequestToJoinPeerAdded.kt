package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The peers asking to join the stage. */
@Serializable
data class WebSocketWebinarRequestToJoinPeerAdded(
    val requestToJoinPeersList: List<WebSocketMeetingPeerUser> = emptyList(),
) : BasePayloadModel()
