package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A plugin opened for the room, and the peer who opened it. */
@Serializable
data class WebSocketPluginEnabled(val id: String, val enabledBy: String) : BasePayloadModel()
