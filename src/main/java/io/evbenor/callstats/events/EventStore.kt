package io.evbenor.callstats.events

/** The entries recorded since the last flush. */
class EventStore {
    private val entries = mutableListOf<EventEntry>()

    @Synchronized
    fun add(entry: EventEntry) {
        entries.add(entry)
    }

    /** Hands back everything stored, oldest first, and empties the store. */
    @Synchronized
    fun flush(): List<EventEntry> = entries.toList().also { entries.clear() }
}
