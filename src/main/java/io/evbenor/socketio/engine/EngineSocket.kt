/*
 * Runs one Engine.IO v4 websocket connection for the Manager. open waits for the server's open
 * packet, reads the ping interval and timeout from it, then starts a writer coroutine that drains
 * the outbox and a reader coroutine that handles pings, messages and close packets. A ping
 * watchdog closes the connection when no ping comes in time. close() and the internal closed()
 * share one flag, so the close report is raised at most once, and never after close().
 */
package io.evbenor.socketio.engine

import io.evbenor.socketio.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * One lazily built client is shared by every engine socket.
 */
private val client by lazy { HttpClient(CIO) { install(WebSockets) } }

/**
 * One Engine.IO v4 connection over a websocket: it answers the server's pings, hands on the
 * payload of each message packet and reports its close once, unless [close] asked for it.
 */
internal class EngineSocket(
    private val url: String,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val onClose: (EngineSocket, reason: String) -> Unit,
) {
    /**
     * Unlimited, so send never suspends; once closed, trySend fails and the message is dropped.
     */
    private val outbox = Channel<String>(Channel.UNLIMITED)
    private val closed = AtomicBoolean(false)
    private lateinit var session: DefaultClientWebSocketSession
    private var pingTimeout: Job? = null
    private var pingWindow = 0L

    /** Returns once the server's open packet has come, and throws if it does not. */
    suspend fun open() {
        session = client.webSocketSession(url)
        // The first frame must arrive within 20 s; a timeout or non-text frame fails the open.
        val handshake = withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) { session.incoming.receive() }
        val text = (handshake as? Frame.Text)?.readText()
        if (text == null || !text.startsWith(OPEN)) {
            session.cancel()
            throw IOException("Engine.IO: no open packet from $url")
        }
        val data = Json.parseToJsonElement(text.substring(1)).jsonObject
        // A server sending pingInterval 25000 and pingTimeout 20000 gives a 45000 ms window before
        // "ping timeout".
        pingWindow = data.getValue("pingInterval").jsonPrimitive.long + data.getValue("pingTimeout").jsonPrimitive.long
        Logger.debug("Engine.IO: open $data")
        // The watchdog starts before the reader, so a server that never pings still gets closed.
        awaitPing()
        scope.launch {
            try {
                // The loop ends when the outbox is closed, then shuts the websocket; this is how
                // close() sends what is queued.
                for (packet in outbox) session.send(Frame.Text(packet))
                session.close()
            } catch (e: Exception) {
                Logger.debug("Engine.IO: unsent packets dropped -> ${e.message}")
            }
        }
        scope.launch {
            val reason = try {
                // Non-text frames are skipped; a normal end of the stream counts as "transport
                // close".
                for (frame in session.incoming) {
                    if (frame is Frame.Text) onPacket(frame.readText())
                }
                "transport close"
            } catch (e: Exception) {
                Logger.warn("Engine.IO: transport error", e)
                "transport error"
            }
            closed(reason)
        }
    }

    fun send(message: String) {
        // Prefixes the Engine.IO message type to the socket.io packet text.
        outbox.trySend(MESSAGE + message)
    }

    /** Sends what is queued, then closes the websocket without reporting it. */
    fun close() {
        closed.set(true)
        pingTimeout?.cancel()
        outbox.close()
    }

    private fun onPacket(packet: String) {
        when (packet.firstOrNull()) {
            PING -> {
                // Each ping restarts the watchdog and is answered with a pong.
                awaitPing()
                outbox.trySend(PONG.toString())
            }
            // The type character is removed and the rest goes to Manager.onMessage.
            MESSAGE -> onMessage(packet.substring(1))
            CLOSE -> closed("transport close")
            else -> Logger.debug("Engine.IO: packet left aside -> $packet")
        }
    }

    private fun awaitPing() {
        pingTimeout?.cancel()
        pingTimeout = scope.launch {
            delay(pingWindow)
            closed("ping timeout")
        }
    }

    private fun closed(reason: String) {
        // The first of stream end, close packet or ping timeout wins; a prior close() has already
        // set the flag and silences them all.
        if (!closed.compareAndSet(false, true)) return
        pingTimeout?.cancel()
        outbox.close()
        // Cancelling drops any frames still queued, unlike close().
        session.cancel()
        onClose(this, reason)
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 20_000L
        const val OPEN = '0'
        const val CLOSE = '1'
        const val PING = '2'
        const val PONG = '3'
        const val MESSAGE = '4'
    }
}
