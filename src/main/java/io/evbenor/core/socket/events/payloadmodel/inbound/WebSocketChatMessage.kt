package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A room-node chat message. type: 0 text (message), 1 image (link), 2 file (name, size, link);
 * time in epoch seconds.
 */
@Serializable
data class WebSocketChatMessage(
    val type: Int,
    val userId: String,
    val displayName: String,
    val message: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val time: Long? = null,
) : BasePayloadModel()
