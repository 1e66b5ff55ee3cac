/*
 * Keeps a set of listeners for each event key, with every change to the map made under one lock.
 * multicastEvent copies the key's set under the lock and calls the listeners outside it. A
 * listener may add or remove listeners during dispatch without changing the current round.
 */
package io.evbenor.core.events

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class EventMulticaster<EventKeyType, EventListenerType> {

    private val listenerMap: MutableMap<EventKeyType, MutableSet<EventListenerType>> = hashMapOf()
    private val listenersLock = ReentrantLock()

    open fun addListener(eventKey: EventKeyType, listener: EventListenerType) {
        listenersLock.withLock {
            val listeners = listenerMap.getOrPut(eventKey) { mutableSetOf() }
            // Because the listeners are kept in a set, adding the same listener twice does not
            // call it twice.
            listeners.add(listener)
        }
    }

    open fun removeListener(eventKey: EventKeyType, listener: EventListenerType) {
        listenersLock.withLock {
            listenerMap[eventKey]?.remove(listener)
        }
    }

    open fun clearListeners(eventKey: EventKeyType) {
        listenersLock.withLock {
            listenerMap.remove(eventKey)
        }
    }

    open fun clearAll() {
        listenersLock.withLock {
            listenerMap.clear()
        }
    }

    open fun multicastEvent(eventKey: EventKeyType, eventBlock: (EventListenerType) -> Unit) {
        val listeners = listenersLock.withLock {
            listenerMap[eventKey]?.toList()
        }

        // An exception from one listener is discarded, and the remaining listeners are still
        // called.
        listeners?.forEach { listener ->
            try {
                eventBlock(listener)
            } catch (e: Exception) { }
        }
    }

    open fun copyListeners(sourceEventKey: EventKeyType, destinationEventKey: EventKeyType) {
        listenersLock.withLock {
            // A missing or empty source leaves the destination as it was. Otherwise the
            // destination is replaced by a separate copy of the source set.
            listenerMap[sourceEventKey]?.takeIf { it.isNotEmpty() }
                ?.let { listeners -> listenerMap[destinationEventKey] = listeners.toMutableSet() }
        }
    }
}
