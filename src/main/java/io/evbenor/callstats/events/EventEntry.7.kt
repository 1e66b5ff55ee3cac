/*
 * Models call-stats events as a serializable sealed hierarchy: each subclass takes a timestamp and
 * metadata in its constructor and fixes its own event constant, so callers never pass the event
 * type.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

// Call-stats event entries: each carries a timestamp, its event data and a fixed event type.
@Serializable
sealed class EventEntry {

    abstract val event: Event

    /**
     * Mutable, so a timestamp can be reassigned after the entry is built; each subclass writes it
     * as ISO-8601 text.
     */
    abstract var timestamp: Instant

    abstract val metaData: EventData

    @Serializable
    class PreCallTestBeginEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,

        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Fixed for this subclass and encoded through EventSerializer.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.PRECALL_TEST_BEGIN
    }

    /**
     * Unlike the begin entry, this one narrows metaData to EventData.PreCallTestData.
     */
    @Serializable
    class PreCallTestCompleteEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,

        override val metaData: EventData.PreCallTestData
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.PRECALL_TEST_COMPLETE

    }
}
