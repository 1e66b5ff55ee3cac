package io.evbenor.core.socket.events.payloadmodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A room-node message as it comes: its type and its payload object. */
@Serializable
internal data class ResponseModel(val type: String? = null, val payload: JsonObject? = null)
