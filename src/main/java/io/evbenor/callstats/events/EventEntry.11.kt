/*
 * Serializable event records, one subclass per kind, each pairing a timestamp and metadata with an
 * Event value fixed by its class rather than passed in.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
internal sealed class EventEntry {
    /**
     * Declared var, so the timestamp can be reassigned after construction.
     */
    abstract var timestamp: Instant
    abstract val metaData: EventData
    abstract val event: Event

    @Serializable
    class VideoOnEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        override val event: Event = Event.VIDEO_ON
    }

    @Serializable
    class VideoPlaybackFailureEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        override val event: Event = Event.VIDEO_PLAY_FAILED
    }
}
