package io.evbenor.core.events

import android.os.Handler
import android.os.Looper
import io.evbenor.core.listeners.EventListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the listeners of one kind. A listener added with addMainThreadListener hears each event on
 * the main thread; one added with addListener hears it at once on the emitting thread. Adding the
 * same listener twice keeps one entry.
 */
open class EventEmitter<T> {
    private val mainThreadListeners = CopyOnWriteArrayList<T>()
    private val listeners = CopyOnWriteArrayList<T>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    open fun emitEvent(event: (listener: T) -> Unit) {
        listeners.forEach(event)
        val snapshot = mainThreadListeners.toList()
        if (snapshot.isEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) snapshot.forEach(event)
        else mainHandler.post { snapshot.forEach(event) }
    }

    @Suppress("UNCHECKED_CAST")
    fun addMainThreadListener(listener: EventListener) {
        mainThreadListeners.addIfAbsent(listener as T)
    }

    @Suppress("UNCHECKED_CAST")
    fun removeMainThreadListener(listener: EventListener) {
        mainThreadListeners.remove(listener as T)
    }

    fun addListener(listener: T) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    /** Takes over the listeners of an emitter that stood in before this one was built. */
    fun copy(from: EventEmitter<T>) {
        from.mainThreadListeners.forEach { mainThreadListeners.addIfAbsent(it) }
        from.listeners.forEach { listeners.addIfAbsent(it) }
    }
}
