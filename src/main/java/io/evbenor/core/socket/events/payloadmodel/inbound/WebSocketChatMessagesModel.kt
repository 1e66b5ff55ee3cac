/*
 * A batch of chat messages. It is null, not empty, when the list is absent.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketChatMessagesModel(val messages: List<WebSocketChatMessage>? = null) : BasePayloadModel()
