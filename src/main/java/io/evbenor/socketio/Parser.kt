/*
 * Converts between Socket.IO packet text and ClientPacket: Manager encodes every packet it sends
 * and decodes each Engine.IO message payload. Data is JSON, so decode fails on malformed text, and
 * the caller logs that.
 */
package io.evbenor.socketio

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * Socket.IO v5 packets as text: type digit, namespace and comma unless it is the main one, ack
 * id, then the JSON data. Binary packets are not read.
 */
internal object Parser {
    fun encode(packet: ClientPacket): String = buildString {
        append(packet.toCharType())
        // The main namespace is written as nothing, so "/" and "" give the same packet text.
        if (packet.namespace.isNotEmpty() && packet.namespace != "/") append(packet.namespace).append(',')
        when (packet) {
            is ClientPacket.Connect -> packet.payload?.let { append(it) }
            is ClientPacket.Disconnect -> {}
            is ClientPacket.Message -> {
                packet.ackId?.let { append(it) }
                append(packet.payload)
            }
            is ClientPacket.ConnectError -> packet.errorData?.let { append(it) }
        }
    }

    fun decode(text: String): ClientPacket {
        var index = 1
        var namespace = ""
        // A namespace is read only when the second character is '/'; "2/chat,12[\"a\"]" gives
        // namespace "/chat", ackId 12, data ["a"].
        if (text.getOrNull(index) == '/') {
            val end = text.indexOf(',', index).takeIf { it >= 0 } ?: text.length
            namespace = text.substring(index, end).takeIf { it != "/" } ?: ""
            index = minOf(end + 1, text.length)
        }
        val idStart = index
        // Digits right before the data are the ack id; "2[\"a\"]" has none, so ackId is null.
        while (index < text.length && text[index].isDigit()) index++
        val ackId = text.substring(idStart, index).toIntOrNull()
        // No data gives null; an Event or Ack whose data is not an array throws in jsonArray.
        val data = text.substring(index).takeIf { it.isNotEmpty() }?.let { Json.parseToJsonElement(it) }
        // An unknown type digit throws, and Manager.onMessage logs and drops the packet.
        return when (text[0]) {
            '0' -> ClientPacket.Connect(namespace, data as? JsonObject)
            '1' -> ClientPacket.Disconnect(namespace)
            '2' -> ClientPacket.Event(namespace, ackId, data?.jsonArray ?: JsonArray(emptyList()))
            '3' -> ClientPacket.Ack(namespace, checkNotNull(ackId) { "ack without id: $text" }, data?.jsonArray ?: JsonArray(emptyList()))
            '4' -> ClientPacket.ConnectError(namespace, data)
            else -> throw IllegalArgumentException("socket.io: packet not read -> $text")
        }
    }
}
