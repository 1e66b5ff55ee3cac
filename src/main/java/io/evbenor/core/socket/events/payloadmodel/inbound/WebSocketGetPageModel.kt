package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A model class representing a WebSocket payload containing a list of peer IDs.
 *
 * This class extends [BasePayloadModel] and is annotated with [@Serializable] to enable
 * Kotlin Serialization.
 *
 * @property peerIds A list of peer IDs, defaulting to an empty list if not provided.
 */
@Serializable
internal data class WebSocketGetPageModel(val peerIds: List<String> = emptyList()) : BasePayloadModel()
