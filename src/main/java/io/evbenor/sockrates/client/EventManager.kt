/*
 * Keeps a lock-guarded map from event keys to listener sets, and every method takes the same
 * ReentrantLock. Listeners are added, removed, cleared or copied under that lock, while
 * multicastEvent copies a key's set and then runs a caller-supplied block on each listener outside
 * it.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.logger.ExternalLogger
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EventManager<EventKeyType, EventListenerType>(
    private val logger: ExternalLogger? = null
) {
    private val listenerMap = HashMap<EventKeyType, MutableSet<EventListenerType>>()
    private val listenersLock = ReentrantLock()

    fun addListener(
        eventKey: EventKeyType,
        listener: EventListenerType,
    ): Boolean = listenersLock.withLock {
        // The set is created on a key's first listener; add returns false if the listener was
        // already present.
        listenerMap[eventKey].run {
            if (this == null) {
                val newListeners = mutableSetOf<EventListenerType>()
                listenerMap[eventKey] = newListeners
                newListeners.add(listener)
            } else {
                this.add(listener)
            }
        }
    }

    fun removeListener(
        eventKey: EventKeyType,
        listener: EventListenerType,
    ): Boolean = listenersLock.withLock {
        // Returns false when the key has no set or lacks the listener; an emptied set stays in the
        // map.
        listenerMap[eventKey]?.remove(listener) == true
    }



    fun clearListeners(eventKey: EventKeyType) {
        listenersLock.withLock {
            listenerMap.remove(eventKey)
        }
    }

    fun clearAll() {
        listenersLock.withLock {
            listenerMap.clear()
        }
    }

    fun multicastEvent(eventKey: EventKeyType, eventBlock: (EventListenerType) -> Unit) {
        // Snapshot the listeners under the lock so callbacks run without holding it.
        val listenersCopy = listenersLock.withLock {
            listenerMap[eventKey]?.toList()
        } ?: return //nothing to do

        // An exception from one listener is logged, if a logger exists, and the remaining
        // listeners still run.
        listenersCopy.forEach { listener ->
            try {
                eventBlock(listener)
            } catch (exception: Exception) {
                logger?.warn("Sockrates::error in listener of event $eventKey::${exception.message}")
            }
        }
    }

    fun copyListeners(sourceEventKey: EventKeyType, destinationEventKey: EventKeyType) {
        listenersLock.withLock {
            val sourceListeners = listenerMap[sourceEventKey] ?: return
            if (sourceListeners.isEmpty()) return
            // Overwrites any destination set with an independent copy; a missing or empty source
            // leaves the destination unchanged.
            listenerMap[destinationEventKey] = sourceListeners.toMutableSet()
        }
    }
}
