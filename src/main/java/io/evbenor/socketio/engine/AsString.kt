package io.evbenor.socketio.engine

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A string's text, null for JSON null, and the JSON text of anything else.
 */
fun JsonElement.asString(): String? = if (this is JsonPrimitive) contentOrNull else toString()
