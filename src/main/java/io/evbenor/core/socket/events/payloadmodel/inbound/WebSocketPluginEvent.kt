package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.json.JsonObject

/** A plugin's event or data, handed on as the raw JSON the server sent. */
class WebSocketPluginEvent(val payload: JsonObject) : BasePayloadModel()
