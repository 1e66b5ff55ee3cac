/*
 * Models timestamped event records in which each subclass pairs one metadata type with a fixed
 * Event kind. The abstract base declares the shared shape, and the nested subclasses fill it in
 * for network quality tests, participant role toggles and ping statistics.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

// callstats events
@Serializable
abstract class EventEntry {
    /**
     * Declared var, so a subclass's timestamp can be reassigned after construction; each subclass
     * writes it as ISO-8601 text.
     */
    abstract var timestamp: Instant
    abstract val metaData: EventData
    abstract val event: Event

    @Serializable
    class NetworkQualityTestEndEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData.NetworkQualityTestData,
    ) : EventEntry() {
        /**
         * Set in the class body rather than the constructor, so the event kind cannot disagree
         * with the metadata type and is written through EventSerializer.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.NET_QUALITY_TEST_END
    }
    
    @Serializable
    class ParticipantRoleToggleEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData.ParticipantRoleData,
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.PARTICIPANT_ROLE
    }
    
    @Serializable
    class PingStatsEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData.PingStatsData,
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.PING_STAT
    }
}
