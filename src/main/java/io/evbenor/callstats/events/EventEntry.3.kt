package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Base of the serializable call-stats event entries; each entry carries a timestamp,
// its metadata and a fixed event type.
@Serializable
sealed class EventEntry {
    abstract var timestamp: Instant
    abstract val metaData: EventData
    abstract val event: Event

    @Serializable
    class CallJoinBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData.CallJoinData
    ) : EventEntry() {
        /**
         * Each entry class fixes its own event type, and EventSerializer writes it instead of the
         * default encoding.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.CALL_JOIN_BEGIN
    }

    /**
     * Accepts any EventData, unlike CallJoinBeginEntry, which requires CallJoinData.
     */
    @Serializable
    class DisconnectEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.DISCONNECT
    }
}
