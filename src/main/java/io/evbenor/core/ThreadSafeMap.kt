/*
 * Keeps a mutable map whose every access runs as a coroutine on one thread. Reads and removes
 * block the caller until that thread answers. Writes are queued and return at once, and because
 * the thread runs tasks in order, a later read sees them.
 */
package io.evbenor.core

import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking

/**
 * Map whose reads and writes are serialized on a single thread.
 */
class ThreadSafeMap<Key, Value> {

    private val map: MutableMap<Key, Value> = mutableMapOf()

    private val serialScope = CoroutineScope(synchronizationContext)

    private companion object {
        // One thread serves every map instance, so operations on different maps also wait on each
        // other.
        private val synchronizationContext = newSingleThreadContext("synchronizationPool")
    }

    operator fun get(key: Key): Value? {
        return runBlocking {
            val deferred = serialScope.async {
                return@async map[key]
            }
            deferred.await()
        }
    }

    operator fun set(key: Key, value: Value) {
        serialScope.launch {
            map[key] = value
        }
    }

    /**
     * The fallback value is returned but not stored.
     */
    fun getOrElse(key: Key, execute: () -> Value): Value {
        return get(key) ?: execute()
    }

    fun remove(key: Key): Value? {
        return runBlocking {
            val deferred = serialScope.async {
                return@async map.remove(key)
            }
            deferred.await()
        }
    }

    fun getValue(key: Key): Value = get(key) ?: throw NoSuchElementException()
}
