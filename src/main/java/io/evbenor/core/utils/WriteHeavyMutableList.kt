package io.evbenor.core.utils

import java.util.Collections

/**
 * Thread-safe list for frequent writes: each call takes one lock, and writes copy nothing.
 * Iteration walks a copy taken under the lock, so readers never see a list change under them;
 * removing through that iterator does not reach this list.
 */
internal class WriteHeavyMutableList<T> private constructor(private val list: MutableList<T>) : MutableList<T> by list {
    constructor() : this(Collections.synchronizedList(ArrayList<T>()))

    override fun iterator(): MutableIterator<T> = synchronized(list) { ArrayList(list) }.iterator()
}
