package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Sealed and serializable, so entries encode polymorphically with a type discriminator naming the
 * subclass.
 */
@Serializable
sealed class EventEntry {

    abstract val event: Event
    abstract val metaData: EventData
    /**
     * The timestamp can be reassigned after construction, while the event and metadata stay fixed.
     */
    abstract var timestamp: Instant

    // The event is serialized too, but stays optional and defaults to the entry's own type.
    @Serializable
    class ScreenShareStartedEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        override val event: Event = Event.SCREENSHARE_STARTED
    }

    @Serializable
    class ScreenShareStoppedEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        override val event: Event = Event.SCREENSHARE_STOPPED
    }
}
