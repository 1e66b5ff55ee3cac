/*
 * open starts a connect loop that builds an EngineSocket, hands each message to the socket through
 * Parser.decode, and calls SocketClient.onOpen once the engine is up. When the live engine closes,
 * onEngineClose starts the loop again at attempt 1. engine and opening are read and written under
 * this object's monitor. socket must be set before open; SocketClient's constructor does that.
 */
package io.evbenor.socketio

import io.evbenor.socketio.engine.EngineSocket
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the Engine.IO connection of one socket and opens it again, as [options] ask, when it is
 * lost; it emits "reconnect_attempt" and "reconnect" with the attempt's number, and
 * "reconnect_failed" once the attempts are spent.
 */
class Manager internal constructor(private val url: String, private val options: IOOptions) : Emitter() {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var socket: SocketClient
    private var opening: Job? = null
    private var engine: EngineSocket? = null

    @Synchronized
    internal fun open() {
        // Does nothing while an engine is live or a connect loop still runs, so repeated calls
        // never open two engines.
        if (engine == null && opening?.isActive != true) opening = scope.launch { connect(0) }
    }

    @Synchronized
    internal fun send(packet: ClientPacket) {
        // With no engine the packet is dropped; SocketClient buffers emits until it is connected.
        engine?.send(Parser.encode(packet))
    }

    /** Closes the connection, which is then not opened again until [open]. */
    @Synchronized
    internal fun close() {
        // engine is cleared here, so the closing engine's own close report fails the identity
        // check in onEngineClose and no reconnect starts.
        opening?.cancel()
        engine?.close()
        engine = null
    }

    /**
     * attemptsMade is 0 for a first open (no delay, no events) and 1 for a reconnect.
     */
    private suspend fun connect(attemptsMade: Int) {
        val job = coroutineContext[Job]
        var attempt = attemptsMade
        while (true) {
            if (attempt > 0) {
                delay(options.reconnectionDelay)
                emitLocal("reconnect_attempt", attempt)
            }
            val newEngine = EngineSocket(url, scope, ::onMessage, ::onEngineClose)
            try {
                newEngine.open()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn("socket.io: could not connect to $url", e)
                socket.emitLocal("error", e)
                // With reconnectionAttempts 3, a reconnect tries attempts 1, 2 and 3; after the
                // third fails, 3 >= 3 emits "reconnect_failed".
                if (attempt >= options.reconnectionAttempts) {
                    emitLocal("reconnect_failed")
                    return
                }
                attempt++
                continue
            }
            // close() may have come while the engine opened; it then stays closed.
            val accepted = synchronized(this) { (job?.isCancelled != true).also { if (it) engine = newEngine } }
            if (!accepted) {
                newEngine.close()
                return
            }
            if (attempt > 0) emitLocal("reconnect", attempt)
            // This only sends the namespace Connect; the socket counts as connected once the
            // server answers it.
            socket.onOpen()
            return
        }
    }

    private fun onMessage(text: String) {
        try {
            socket.onPacket(Parser.decode(text))
        } catch (e: Exception) {
            Logger.warn("socket.io: packet not handled -> $text", e)
        }
    }

    private fun onEngineClose(closed: EngineSocket, reason: String) {
        synchronized(this) {
            // A close from an engine that close() already dropped, or that has been replaced, is
            // ignored.
            if (engine !== closed) return
            engine = null
            // With reconnectionAttempts 0 a lost connection stays closed.
            if (options.reconnectionAttempts > 0) opening = scope.launch { connect(1) }
        }
        // Called outside the lock, so disconnect listeners never run while holding the Manager's
        // monitor.
        socket.onClose(reason)
    }
}
