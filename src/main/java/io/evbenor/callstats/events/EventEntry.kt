/*
 * Models audio on/off events as a sealed serializable hierarchy; each subclass fixes its Event and
 * carries a mutable timestamp plus EventData metadata.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
sealed class EventEntry {
    abstract val event: Event

    /**
     * Declared var so the time can be reassigned after creation; subclasses encode it as ISO-8601
     * text.
     */
    abstract var timestamp: Instant

    abstract val metaData: EventData

    @Serializable
    class AudioOnEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Fixed in the subclass rather than passed in, so this entry always reports AUDIO_ON.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_ON
    }

    @Serializable
    class AudioOffEntry(
        @Serializable(with = InstantIso8601Serializer::class)
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_OFF
    }
}
