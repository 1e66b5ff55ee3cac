/*
 * Defines timestamped, serializable call-event records as a sealed hierarchy. Each subclass fixes
 * its own Event constant and carries caller-supplied EventData, and the event field is encoded
 * through EventSerializer.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx serialization tell the subclasses apart when encoding.
 */
@Serializable
sealed class EventEntry {
    abstract var timestamp: Instant

    abstract val event: Event
    abstract val metaData: EventData

    @Serializable
    class TransportConnectedEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Set in the class body rather than taken as a constructor argument, so a
         * TransportConnectedEntry cannot carry a different event.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.TRANSPORT_CONNECTED
    }

    @Serializable
    class VideoOffEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.VIDEO_OFF
    }

}
