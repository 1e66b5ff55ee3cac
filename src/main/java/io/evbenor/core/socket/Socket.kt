/*
 * Wraps a socket.io client for one endpoint, with up to 100 reconnection attempts and a
 * reconnection delay of 500L. It exposes connect, disconnect and a connection check, and two ways
 * to emit a string payload: one suspends until the server's ack arrives, the other returns at
 * once.
 */
package io.evbenor.core.socket

import io.evbenor.socketio.IO
import io.evbenor.socketio.IOOptions
import io.evbenor.socketio.SocketClient
import io.evbenor.socketio.engine.asString
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class Socket(endpoint: String, config: SocketOptions? = null) {

    val socketIo: SocketClient = IO.socket(
            endpoint, IOOptions().apply {
        reconnectionAttempts = 100
        reconnectionDelay = 500L
    }
    )

    // Resumes with the first ack value as a string, or null when the ack carries none.
    suspend fun emitAck(event: String, data: String): String? = suspendCoroutine { cont ->
        socketIo.emit(event, data, { array: ArrayList<JsonElement>? ->
            val value = array?.firstOrNull()?.asString()
            cont.resume(value)
        })
    }

    /**
     * Emits with no ack callback, so the call returns straight away and no server reply is seen
     * here, despite the name.
     */
    fun emitAckAsync (event: String, data: String) {
        socketIo.emit(event, data)
    }

    fun connect() {
        socketIo.connect()
    }

    fun disconnect() {
        socketIo.disconnect()
    }

    fun isConnected(): Boolean = socketIo.connected
}
