package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.json.JsonObject

/** A room or peer message, handed on as the raw JSON the server sent. */
class WebSocketRoomMessage(val payload: JsonObject) : BasePayloadModel()
