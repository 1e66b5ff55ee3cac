package io.evbenor.core.socket

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The room-node socket: each outbound message goes as a {type, payload} envelope, and the inbound
 * ones reach the listeners registered for their type.
 */
internal interface IRoomNodeSocketService {
    suspend fun connect()

    /** Returns the server's acknowledgement as its raw text. */
    suspend fun sendMessage(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): String

    /** Returns the payload of the acknowledgement, parsed as an inbound event. */
    suspend fun <T> sendMessageParsed(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): T

    suspend fun sendPacket(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): Result<String, DyteError>

    suspend fun sendMessageAsync(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?)

    suspend fun sendMessageSyncGeneric(payload: JsonObject): String

    fun addConnectionListener(listener: SocketConnectionEventListener)

    fun removeConnectionListener(listener: SocketConnectionEventListener)

    fun addMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener)

    fun removeMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener)

    fun clear()

    fun disconnect()

    fun refreshUrl(peerId: String)
}
