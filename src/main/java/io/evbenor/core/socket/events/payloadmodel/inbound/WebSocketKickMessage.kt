package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A model class representing a WebSocket "kick" message.
 *
 * This class extends [BasePayloadModel] and is annotated with [@Serializable] to enable
 * Kotlin Serialization.
 *
 * @property kickType The type of kick message; required when decoding.
 */
@Serializable
internal data class WebSocketKickMessage(val kickType: String) : BasePayloadModel()
