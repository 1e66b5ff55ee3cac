package io.evbenor.core.events

import io.evbenor.core.listeners.EventListener

/**
 * A public facade whose listeners live on an internal emitter: adding or removing a listener here
 * adds or removes it there.
 */
abstract class PublicAPIEmitter<T> {
    internal abstract val emitterSuperClass: EventEmitter<T>

    fun addListener(listener: EventListener) = emitterSuperClass.addMainThreadListener(listener)

    fun removeListener(listener: EventListener) = emitterSuperClass.removeMainThreadListener(listener)
}
