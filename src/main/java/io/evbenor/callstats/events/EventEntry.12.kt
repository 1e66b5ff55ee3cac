/*
 * Models timestamped event records as a closed set for kotlinx.serialization, where each subclass
 * fixes its event kind and serializes its timestamp as ISO-8601.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
sealed class EventEntry {
    /**
     * Declared var, so the timestamp can be reassigned after construction, while the event and
     * metadata cannot.
     */
    abstract var timestamp: Instant
    abstract val event: Event
    abstract val metaData: EventData

    @Serializable
    class VideoTrackFailureEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Set in the class body rather than taken as a constructor argument, so every instance of
         * this subclass carries the same event.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.VIDEO_TRACK_MUTED
    }

    @Serializable
    class WebSocketConnectedEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.WEBSOCKET_CONNECTED
    }

}
