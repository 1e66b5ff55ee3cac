package io.evbenor.socketio

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Local events of a socket or its manager ("connect", "disconnect", "reconnect", ...), each
 * handed one argument.
 */
open class Emitter {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()

    fun on(event: String, listener: (Any?) -> Unit) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }

    internal fun emitLocal(event: String, arg: Any? = null) {
        listeners[event]?.forEach { listener ->
            try {
                listener(arg)
            } catch (e: Exception) {
                Logger.warn("socket.io: listener of $event failed", e)
            }
        }
    }
}
