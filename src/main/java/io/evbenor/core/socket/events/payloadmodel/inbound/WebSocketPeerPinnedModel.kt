package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The peer now pinned for everyone; null when the pin was taken off. */
@Serializable
data class WebSocketPeerPinnedModel(val peerId: String? = null) : BasePayloadModel()
