package io.evbenor.core.utils

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe read-heavy list with efficient concurrent access.
 * - Uses CopyOnWriteArrayList for maximum read performance
 * - Lock only used for writes
 */
internal class ReadHeavyMutableList<T> : MutableList<T> {

    /**
     * Only writers take this lock, so compound writes like removeAll(predicate) never interleave
     * with other writes; reads see whichever snapshot is current.
     */
    private val lock = ReentrantLock()

    private var internalList = CopyOnWriteArrayList<T>()

    override val size: Int
        get() = internalList.size

    override fun containsAll(elements: Collection<T>): Boolean {
        return internalList.containsAll(elements)
    }

    override fun contains(element: T): Boolean {
        return internalList.contains(element)
    }

    override fun get(index: Int): T {
        return internalList[index]
    }

    override fun indexOf(element: T): Int {
        return internalList.indexOf(element)
    }

    override fun isEmpty(): Boolean {
        return internalList.isEmpty()
    }

    /**
     * Iterators walk a snapshot; their remove and set throw UnsupportedOperationException.
     */
    override operator fun iterator(): MutableIterator<T> = internalList.iterator()

    override fun listIterator(): MutableListIterator<T> = internalList.listIterator()

    override fun listIterator(index: Int): MutableListIterator<T> = internalList.listIterator(index)

    override fun lastIndexOf(element: T): Int {
        return internalList.lastIndexOf(element)
    }

    override fun add(element: T): Boolean {
        lock.withLock { return internalList.add(element) }
    }

    override fun add(index: Int, element: T) {
        lock.withLock { internalList.add(index, element) }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        lock.withLock { return internalList.addAll(index, elements) }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        lock.withLock { return internalList.addAll(elements) }
    }

    override fun clear() {
        lock.withLock { internalList.clear() }
    }

    override fun remove(element: T): Boolean {
        lock.withLock { return internalList.remove(element) }
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        lock.withLock {
            // Convert to a set so membership checks during removal are fast.
            return internalList.removeAll(elements.toSet())
        }
    }

    /**
     * Remove elements from this list that match the [predicate].
     *
     * @return: `true` if **any** elements were removed.
     */
    fun removeAll(predicate: (T) -> Boolean): Boolean {
        lock.withLock {
            val originalSize = internalList.size
            // Collect the elements to keep, then replace the contents in one batch.
            val filteredElements =
                internalList.filter { !predicate(it) }
            // Unchanged size means nothing matched, so the list is left untouched.
            if (filteredElements.size == originalSize) {
                return false
            }
            // One swap of the backing array, so readers never see the list emptied or part-filled.
            internalList.removeIf { predicate(it) }
            return true
        }
    }

    override fun removeAt(index: Int): T {
        lock.withLock { return internalList.removeAt(index) }
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        // Set conversion makes membership checks fast, as in removeAll.
        lock.withLock { return internalList.retainAll(elements.toSet()) }
    }

    override fun set(index: Int, element: T): T {
        lock.withLock { return internalList.set(index, element) }
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> {
        val sublist = internalList.subList(fromIndex, toIndex)
        // Returns a copy: writes to it never reach this list.
        return sublist.toMutableList()
    }

    fun toSafeList(): List<T> {
        // Returns the live backing list, not a snapshot, so later writes show through it.
        return internalList
    }
}
