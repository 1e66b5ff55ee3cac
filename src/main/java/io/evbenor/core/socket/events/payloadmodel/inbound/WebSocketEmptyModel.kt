package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A model class representing an empty WebSocket payload with an optional 'any' field.
 *
 * This class extends [BasePayloadModel] and is annotated with [@Serializable] to enable
 * Kotlin Serialization.
 *
 * @property any An optional nullable string field, omitted from the encoded output when null.
 */
@Serializable
internal data class WebSocketEmptyModel(val any: String? = null) : BasePayloadModel()
