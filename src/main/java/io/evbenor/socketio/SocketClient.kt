/*
 * Sends events through its Manager and receives the packets, opens and closes the Manager reports
 * for its namespace. emit builds a two-element event array (name, data string), buffers it while
 * not connected and keeps its ack callback by id until the server acks or the timer fires.
 * onPacket marks the socket connected on the server's Connect, flushes the buffer and dispatches
 * events and acks. The Manager keeps one socket: constructing one replaces the Manager's socket.
 */
package io.evbenor.socketio

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * A socket.io socket on one namespace. Emits made while it is not connected wait and go out on
 * "connect"; an ack that has not come within [ACK_TIMEOUT_MILLIS] is answered "NO ACK".
 */
class SocketClient internal constructor(val io: Manager, private val namespace: String) : Emitter() {
    @Volatile
    var connected: Boolean = false
        private set

    private val nextAckId = AtomicInteger()
    private val acks = ConcurrentHashMap<Int, (ArrayList<JsonElement>?) -> Unit>()
    private val sendBuffer = mutableListOf<ClientPacket>()
    private val eventListeners =
        ConcurrentHashMap<String, CopyOnWriteArrayList<(JsonArray, (Any?) -> Unit) -> Unit>>()

    init {
        // The Manager calls this socket from connect, onMessage and onEngineClose, so it is set
        // before connect can be called.
        io.socket = this
    }

    fun connect() {
        io.open()
    }

    fun disconnect() {
        val wasConnected = connected
        // The Disconnect goes into the engine's outbox, which close() still flushes before the
        // websocket shuts.
        if (wasConnected) io.send(ClientPacket.Disconnect(namespace))
        io.close()
        // Raised by hand, since an engine closed by close() never reports its close.
        if (wasConnected) onClose("io client disconnect")
    }

    fun emit(event: String, data: String, ack: ((ArrayList<JsonElement>?) -> Unit)? = null) {
        val ackId = ack?.let {
            // Ids start at 0 and rise by one for each emit that wants an ack.
            val id = nextAckId.getAndIncrement()
            acks[id] = it
            io.scope.launch {
                delay(ACK_TIMEOUT_MILLIS)
                // Whichever of the server's ack and this timer removes the id first calls the
                // callback; an ack after 3 s makes the timer find nothing 10 s in.
                acks.remove(id)?.invoke(arrayListOf(JsonPrimitive("NO ACK")))
            }
            id
        }
        // The data goes as one JSON string, not parsed into JSON.
        val packet = ClientPacket.Event(namespace, ackId, buildJsonArray { add(JsonPrimitive(event)); add(JsonPrimitive(data)) })
        synchronized(sendBuffer) {
            // Shares the lock with the flush in onPacket, so an emit is either buffered before the
            // flush or sent after it, keeping order.
            if (connected) io.send(packet) else sendBuffer.add(packet)
        }
    }

    /**
     * Listens to the server's [event]; the listener gets its arguments and a function that acks
     * it with one value (nothing happens when the server asked for no ack).
     */
    fun onEvent(event: String, listener: (JsonArray, (Any?) -> Unit) -> Unit) {
        eventListeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    internal fun onOpen() {
        io.send(ClientPacket.Connect(namespace))
    }

    internal fun onPacket(packet: ClientPacket) {
        // Packets for other namespaces are ignored.
        if (packet.namespace != namespace) return
        when (packet) {
            is ClientPacket.Connect -> {
                synchronized(sendBuffer) {
                    // Set before flushing inside the lock, so an emit made during the flush goes
                    // out directly after the buffered ones.
                    connected = true
                    sendBuffer.forEach(io::send)
                    sendBuffer.clear()
                }
                emitLocal("connect")
            }
            is ClientPacket.ConnectError -> emitLocal("error", Exception("socket.io: connection refused -> ${packet.errorData}"))
            is ClientPacket.Disconnect -> {
                // Closing the Manager first means the engine's close starts no reconnect.
                io.close()
                onClose("io server disconnect")
            }
            is ClientPacket.Event -> onEvent(packet)
            is ClientPacket.Ack -> acks.remove(packet.ackId)?.invoke(ArrayList(packet.payload))
            is ClientPacket.BinaryEvent, is ClientPacket.BinaryAck -> Logger.warn("socket.io: binary packet left aside")
        }
    }

    internal fun onClose(reason: String) {
        Logger.debug("socket.io: disconnected -> $reason")
        connected = false
        emitLocal("disconnect", reason)
    }

    private fun onEvent(packet: ClientPacket.Event) {
        // A packet with an empty array carries no event name and is dropped.
        val name = packet.payload.firstOrNull()?.jsonPrimitive?.content ?: return
        val args = JsonArray(packet.payload.drop(1))
        val ack: (Any?) -> Unit = { value ->
            packet.ackId?.let { io.send(ClientPacket.Ack(namespace, it, JsonArray(listOf(value.toJson())))) }
        }
        eventListeners[name]?.forEach { listener ->
            try {
                // A failing listener is logged and the others still run.
                listener(args, ack)
            } catch (e: Exception) {
                Logger.warn("socket.io: listener of $name failed", e)
            }
        }
    }

    private fun Any?.toJson(): JsonElement = when (this) {
        // Values that are not JSON, numbers or booleans are sent as their toString text.
        null -> JsonNull
        is JsonElement -> this
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }

    private companion object {
        const val ACK_TIMEOUT_MILLIS = 10_000L
    }
}
