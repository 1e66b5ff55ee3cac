package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Call-stats event entries: each keeps a timestamp, metadata and an event,
// where the event defaults to the kind of the entry.
@Serializable
sealed class EventEntry {
    /**
     * Declared var, so a timestamp can be reassigned after the entry is built.
     */
    abstract var timestamp: Instant
    /**
     * Nullable here, though both shown entries require non-null metadata.
     */
    abstract val metaData: EventData?
    abstract val event: Event

    @Serializable
    class MediaPermissionEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
        override val event: Event = Event.MEDIA_PERMISSION,
    ) : EventEntry()

    @Serializable
    class NetworkQualityTestBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
        override val event: Event = Event.NET_QUALITY_TEST_BEGIN,
    ) : EventEntry()

}
