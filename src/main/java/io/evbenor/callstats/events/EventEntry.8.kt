/*
 * Timestamped event records form a sealed serializable hierarchy, so kotlinx.serialization can
 * encode them polymorphically and when-expressions over EventEntry stay exhaustive.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

// Each entry pairs a timestamp and metadata with a fixed event kind.
@Serializable
internal sealed class EventEntry {
    /**
     * Unlike the other members this is a var, so an entry's time can be reassigned after creation.
     */
    abstract var timestamp: Instant

    abstract val event: Event

    abstract val metaData: EventData

    @Serializable
    internal class ReconnectAttemptEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Set in the body rather than passed in, so the kind always matches the subclass.
         */
        override val event = Event.RECONNECT_ATTEMPT
    }

    @Serializable
    internal class ScreenShareRequestedEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        override val event = Event.SCREENSHARE_START_REQUESTED
    }

}
