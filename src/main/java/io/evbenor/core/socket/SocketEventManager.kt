/*
 * Connection listeners sit in a copy-on-write set, and message listeners are keyed by inbound
 * event type. The socket service registers and removes listeners through this class, then hands it
 * each parsed event to fan out. clear drops both kinds at once.
 */
package io.evbenor.core.socket

import io.evbenor.core.events.EventMulticaster
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import java.util.concurrent.CopyOnWriteArraySet

/** Holds the room-node socket's listeners and hands each event to those registered for it. */
internal class SocketEventManager {
    /**
     * Being a set, the same listener added twice is kept once. Iteration works on a snapshot, so
     * adding or removing a listener during dispatch does not change the current round.
     */
    private val connectionListeners = CopyOnWriteArraySet<SocketConnectionEventListener>()
    private val messageListeners = EventMulticaster<InboundMeetingEventType, SocketMessageEventListener>()

    fun addConnectionEventListener(listener: SocketConnectionEventListener) {
        connectionListeners.add(listener)
    }

    fun removeConnectionEventListener(listener: SocketConnectionEventListener) {
        connectionListeners.remove(listener)
    }

    fun addMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        messageListeners.addListener(event, listener)
    }

    fun removeMessageEventListener(event: InboundMeetingEventType, listener: SocketMessageEventListener) {
        messageListeners.removeListener(event, listener)
    }

    /**
     * Calls each listener synchronously on the caller's thread.
     */
    fun submitConnectionEvent(event: SocketConnectionEvent) {
        connectionListeners.forEach { it.onConnectionEvent(event) }
    }

    /** A listener that throws is logged, and the others still get the event. */
    suspend fun submitMessageEvent(event: InboundMeetingEvent) {
        // The listeners are gathered first and called afterwards, outside multicastEvent. Each
        // suspending onMessageEvent then finishes before the next listener starts.
        val listeners = mutableListOf<SocketMessageEventListener>()
        messageListeners.multicastEvent(event.eventType) { listeners.add(it) }
        listeners.forEach {
            try {
                it.onMessageEvent(event)
            } catch (e: Exception) {
                DyteLogger.warn("SocketEventManager::listener of ${event.eventType} failed", e)
            }
        }
    }

    /**
     * Every registered listener is dropped, so anyone still interested must register again.
     */
    fun clear() {
        connectionListeners.clear()
        messageListeners.clearAll()
    }
}
