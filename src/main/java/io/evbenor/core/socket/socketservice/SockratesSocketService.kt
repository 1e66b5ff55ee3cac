/*
 * Wraps one Sockrates client. Connect, send, requestResponse and subscriptions pass straight to
 * it, and failures are logged as warnings instead of thrown. The instance is its own
 * SockratesWSListener, so the client's state changes fan out to every registered connection-state
 * listener, while its errors are only logged. The URL is built from the peer id at construction
 * and rebuilt by refreshUrl; a new URL is used from the next connect call onward.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesResult
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import io.evbenor.sockrates.client.logger.ExternalLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The socket service over one [Sockrates] client, whose subscriptions outlive reconnections. It
 * connects to `<socketServiceUrl>?roomId=&peerId=&authToken=`.
 */
internal class SockratesSocketService(
    private val socketServiceUrl: String,
    private val roomId: String,
    private val authToken: String,
    peerId: String,
) : ISockratesSocketService, SockratesWSListener {

    /**
     * Only connect reads this, so a peer id given to refreshUrl reaches the server on the next
     * connect.
     */
    private var url = buildUrl(peerId)
    /**
     * Copy-on-write lets state callbacks iterate while listeners are added from another thread;
     * addIfAbsent keeps each listener once.
     */
    private val connectionStateListeners = CopyOnWriteArrayList<SocketServiceConnectionStateListener>()

    private val sockrates = Sockrates(
        object : ExternalLogger {
            override fun info(message: String) = DyteLogger.info(message)
            override fun warn(message: String) = DyteLogger.warn(message)
            override fun error(message: String) = DyteLogger.error(message)
        },
        this,
    )

    override suspend fun connect() = sockrates.connect(url)

    override fun disconnect() = sockrates.disconnect()

    override fun refreshUrl(peerId: String) {
        url = buildUrl(peerId)
    }

    override suspend fun send(topic: Int, payload: ByteArray?) {
        val result = sockrates.send(topic, payload)
        if (result is SockratesResult.Failure) DyteLogger.warn("SocketService::send::$topic failed::${result.reason}")
    }

    /**
     * Yields null both when the call fails and when the response has no payload, so callers cannot
     * tell the two apart.
     */
    override suspend fun requestResponse(topic: Int, payload: ByteArray?): ByteArray? =
        when (val result = sockrates.requestResponse(topic, payload)) {
            is SockratesResult.Success -> result.value.payload?.toByteArray()
            is SockratesResult.Failure -> {
                DyteLogger.warn("SocketService::requestResponse::$topic failed::${result.reason}")
                null
            }
        }

    override fun subscribe(topic: Int, listener: SocketServiceEventListener) {
        sockrates.subscribe(topic, listener)
    }

    override fun unsubscribe(topic: Int, listener: SocketServiceEventListener) {
        sockrates.unsubscribe(topic, listener)
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.addIfAbsent(listener)
    }

    /**
     * Passes the state to listeners in the order they were added.
     */
    override fun onConnectionStateChanged(sockrates: Sockrates, state: WebSocketConnectionState) {
        connectionStateListeners.forEach { it.onConnectionStateChanged(state) }
    }

    override fun onError(sockrates: Sockrates, e: Exception) {
        DyteLogger.warn("SocketService::error", e)
    }

    /**
     * Inserts values as they are, e.g. roomId "r1", peerId "p2" and authToken "t" give
     * "<socketServiceUrl>?roomId=r1&peerId=p2&authToken=t".
     */
    private fun buildUrl(peerId: String) = "$socketServiceUrl?roomId=$roomId&peerId=$peerId&authToken=$authToken"
}
