package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Each entry stores a timestamp and event metadata, and fixes its own event kind.
@Serializable
sealed class EventEntry {
    abstract val event: Event
    /**
     * Only the timestamp can be reassigned after construction.
     */
    abstract var timestamp: Instant
    abstract val metaData: EventData

    @Serializable
    class DominantSpeakerEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Set in the body rather than the constructor, so an entry's kind always matches its
         * subclass.
         */
        override val event: Event = Event.DOMINANT_SPEAKER
    }

    @Serializable
    class LegacySwitchEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        override val event: Event = Event.LEGACY_SWITCH
    }

}
