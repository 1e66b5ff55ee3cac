/*
 * Packet kinds form a sealed hierarchy, each with a mutable namespace; kinds carrying an
 * acknowledgement id and a JSON array payload share the Message parent, and each kind maps to one
 * wire digit, so when-expressions over packets must cover every kind.
 */
package io.evbenor.socketio

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray

internal sealed class ClientPacket {
    /**
     * Declared var so it can be set after construction; Connect, Disconnect, Event and Ack default
     * it to an empty string.
     */
    abstract var namespace: String

    sealed class Message : ClientPacket() {
        /**
         * Nullable at this level because Event may carry no id; Ack and BinaryAck narrow it to a
         * non-null Int.
         */
        abstract val ackId: Int?
        abstract var payload: JsonArray
    }

    data class Connect(
        override var namespace: String = "",
        val payload: JsonObject? = null,
    ) : ClientPacket()

    data class Disconnect(
        override var namespace: String = "",
    ) : ClientPacket()

    data class Event(
        override var namespace: String = "",
        override var ackId: Int? = null,
        override var payload: JsonArray = buildJsonArray { },
    ) : Message()

    data class Ack(
        override var namespace: String = "",
        override var ackId: Int = 0,
        override var payload: JsonArray = buildJsonArray { },
    ) : Message()

    data class ConnectError(override var namespace: String, val errorData: JsonElement?) : ClientPacket()

    /**
     * Here attachments is a var, while BinaryAck keeps its attachments read-only.
     */
    data class BinaryEvent(
        override var namespace: String,
        override val ackId: Int?,
        override var payload: JsonArray,
        var attachments: Int?,
    ) : Message()

    data class BinaryAck(
        override var namespace: String,
        override val ackId: Int,
        override var payload: JsonArray,
        val attachments: Int?,
    ) : Message()

    // Packet type as the single digit used on the wire.
    fun toCharType(): Char = when (this) {
        is Connect -> 0
        is Disconnect -> 1
        is Event -> 2
        is Ack -> 3
        is ConnectError -> 4
        is BinaryEvent -> 5
        is BinaryAck -> 6
    }.digitToChar()
}
