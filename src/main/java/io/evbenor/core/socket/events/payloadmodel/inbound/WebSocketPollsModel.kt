/*
 * Polls are kept as unparsed JSON objects. An absent list decodes as empty, not null.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WebSocketPollsModel(val polls: List<JsonObject> = emptyList()) : BasePayloadModel()
