/*
 * Keeps one websocket session over a lazily built, process-wide CIO client and exchanges binary
 * frames holding encoded SocketMessages. connect replaces any current session, reports each state
 * change to the listener and starts a read loop in the instance's IO scope. requestResponse puts a
 * CompletableDeferred under a fresh messageId into pendingRequests before sending.
 * handleBinaryFrame removes and completes that entry when a frame carries the id, and otherwise
 * multicasts the frame to the listeners of its event through eventManager. The session field is
 * the shared state: disconnect and onClosed clear it, and the internal send throws while it is
 * null.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.logger.ExternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import message.v1.SocketMessage

/**
 * Built on first use and shared by every instance, with the WebSockets plugin installed so
 * webSocketSession can be used.
 */
private val client by lazy { HttpClient(CIO) { install(WebSockets) } }

/**
 * A websocket client that speaks binary [SocketMessage] frames. A frame whose messageId answers a
 * pending [requestResponse] completes it; any other goes to the listeners subscribed to its
 * event. Connection states go to [wsListener]; a lost connection is not opened again here.
 */
class Sockrates(
    internal val logger: ExternalLogger,
    private val wsListener: SockratesWSListener? = null,
) {
    /**
     * The SupervisorJob keeps a failing read loop or close coroutine from cancelling the other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val eventManager = EventManager<Int, SockratesEventListener>(logger)
    /**
     * Each entry lives from just before its request is sent until requestResponse's finally block
     * removes it.
     */
    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<SocketMessage?>>()

    /**
     * Volatile because connect and disconnect write the field from the caller's coroutine while
     * the read loop on Dispatchers.IO reads and clears it.
     */
    @Volatile
    private var session: DefaultClientWebSocketSession? = null
    private var reading: Job? = null

    /** Returns once connected, and throws when the connection fails. */
    suspend fun connect(url: String) {
        // The old session is closed and its loop cancelled before a new one replaces it; with no
        // session this returns at once and reports no state.
        disconnect()
        onState(WebSocketConnectionState.Connecting)
        val newSession = try {
            client.webSocketSession(url)
        } catch (e: Exception) {
            logger.error("Sockrates: could not connect -> ${e.message}")
            onState(WebSocketConnectionState.ConnectFailed)
            throw e
        }
        session = newSession
        logger.info("Sockrates: connected")
        onState(WebSocketConnectionState.Connected)
        // The loop gets newSession itself, so it keeps reading its own session even after the
        // field is cleared or replaced.
        reading = scope.launch { readIncomingMessages(this, newSession, wsListener) }
    }

    /** Closes the connection normally (code 1000); nothing happens when there is none. */
    fun disconnect() {
        val current = session ?: return
        session = null
        // Cancelling the loop makes its context inactive, so onExceptionWhileReadingSocket returns
        // early and no second Disconnected state is reported.
        reading?.cancel()
        // Closing in the scope keeps disconnect from suspending; the Disconnected(1000) state is
        // reported without waiting for the close to finish.
        scope.launch { current.close() }
        logger.info("Sockrates: disconnected")
        onState(WebSocketConnectionState.Disconnected(CloseReason.Codes.NORMAL.code.toInt()))
    }

    suspend fun send(event: Int, payload: ByteArray?): SockratesResult<Unit, SendFailureReason> =
        sendMessage(event, UUID.randomUUID().toString(), payload)

    /** Sends under a new messageId and waits for the message that the server answers with it. */
    suspend fun requestResponse(
        event: Int,
        payload: ByteArray?,
        timeoutInMillis: Long = REQUEST_TIMEOUT_MILLIS,
    ): SockratesResult<SocketMessage, SendFailureReason> {
        val messageId = UUID.randomUUID().toString()
        val response = CompletableDeferred<SocketMessage?>()
        // The entry is registered before sending, so a reply that arrives before await is reached
        // still finds its deferred.
        pendingRequests[messageId] = response
        try {
            val sent = sendMessage(event, messageId, payload)
            if (sent is SockratesResult.Failure) return sent
            return coroutineScope {
                // The timer completes the deferred with null; if the reply came first, complete
                // does nothing. With the default of 10_000 ms and no reply, await yields null and
                // the result is Timeout.
                val timer = launch { setTimeout(timeoutInMillis) { response.complete(null) } }
                val message = response.await()
                // Cancelled so that coroutineScope does not wait out the rest of the timeout after
                // a reply.
                timer.cancel()
                if (message == null) {
                    SockratesResult.Failure(SendFailureReason.Timeout(event, messageId))
                } else {
                    SockratesResult.Success(message)
                }
            }
        } finally {
            // Runs on every exit, including cancellation, so a late reply with this id goes to
            // event listeners instead.
            pendingRequests.remove(messageId)
        }
    }

    fun subscribe(event: Int, listener: SockratesEventListener): Boolean = eventManager.addListener(event, listener)

    fun unsubscribe(event: Int, listener: SockratesEventListener): Boolean = eventManager.removeListener(event, listener)

    internal fun encode(message: SocketMessage): ByteArray = SocketMessage.ADAPTER.encode(message)

    internal suspend fun send(bytes: ByteArray) {
        val current = session ?: throw IllegalStateException("Sockrates: not connected")
        current.send(Frame.Binary(true, bytes))
    }

    internal fun handleBinaryFrame(frame: Frame.Binary, wsListener: SockratesWSListener?) {
        val message = SocketMessage.ADAPTER.decode(frame.readBytes())
        // Removing rather than reading means each reply completes its request once; a second frame
        // with the same id goes to listeners.
        val request = pendingRequests.remove(message.messageId)
        if (request != null) {
            request.complete(message)
            return
        }
        val payload = message.payload?.toByteArray()
        eventManager.multicastEvent(message.event) { it.onEvent(message.event, message.messageId, payload) }
    }

    internal fun handleTextFrame(frame: Frame.Text, wsListener: SockratesWSListener?) {
        logger.warn("Sockrates: text frame left aside -> ${frame.readText()}")
    }

    internal fun handleCloseFrame(frame: Frame.Close, wsListener: SockratesWSListener?) {
        // A close frame without a reason is reported as 1000.
        onClosed(frame.readReason()?.code?.toInt() ?: CloseReason.Codes.NORMAL.code.toInt())
    }

    /** The read loop ended: unless [disconnect] ended it, the connection is lost. */
    internal suspend fun onExceptionWhileReadingSocket(e: Exception, wsListener: SockratesWSListener?) {
        // An inactive context means the loop was cancelled, as disconnect does, so nothing is
        // reported.
        if (!coroutineContext.isActive) return
        // Waits up to 1 s for the close reason; a failed or timed-out wait, or no session, ends in
        // 1006.
        val reason = session?.let { current ->
            withTimeoutOrNull(CLOSE_REASON_TIMEOUT_MILLIS) { runCatching { current.closeReason.await() }.getOrNull() }
        }
        onClosed(reason?.code?.toInt() ?: ABNORMAL_CLOSURE)
    }

    /**
     * Clears the session only; it neither closes the session nor opens a new one.
     */
    private fun onClosed(code: Int) {
        session = null
        logger.warn("Sockrates: connection closed -> $code")
        onState(WebSocketConnectionState.Disconnected(code))
    }

    private fun onState(state: WebSocketConnectionState) {
        // A throwing listener is logged and ignored, so it cannot break connect, disconnect or the
        // read loop.
        try {
            wsListener?.onConnectionStateChanged(this, state)
        } catch (e: Exception) {
            logger.warn("Sockrates: error in state listener -> ${e.message}")
        }
    }

    private companion object {
        const val REQUEST_TIMEOUT_MILLIS = 10_000L
        const val CLOSE_REASON_TIMEOUT_MILLIS = 1_000L
        const val ABNORMAL_CLOSURE = 1006
    }
}
