/*
 * Defines a sealed, serializable family of event records in which each subclass takes its
 * timestamp and metadata through the constructor and fixes its own event value, so the subclass
 * chosen decides the event type. Timestamps are serialized as ISO-8601 text, and event values go
 * through EventSerializer.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

// Serializable event entries, each with a timestamp, metadata and a fixed event type.
@Serializable
sealed class EventEntry {
    /**
     * Declared var, so a timestamp can be changed after the entry is built.
     */
    abstract var timestamp: Instant

    abstract val metaData: EventData

    abstract val event: Event

    @Serializable
    class AudioPlaybackFailureEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        /**
         * Set in the class body rather than the constructor, so callers cannot pass a different
         * event type.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_PLAY_FAILED
    }

    @Serializable
    class AudioTrackFailureEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_TRACK_MUTED
    }
}
