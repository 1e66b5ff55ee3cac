/*
 * Defines the closed set of call event records: each subclass fixes its own Event constant, takes
 * its EventData through the constructor and leaves its timestamp unset until it is recorded.
 * Because the hierarchy is sealed, a when over EventEntry can list every subclass without an else
 * branch, as EventHandler.triggerCallback does. Every class carries @Serializable, so
 * kotlinx.serialization can encode entries polymorphically through the base type.
 */
package io.evbenor.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@kotlinx.serialization.Serializable
sealed class EventEntry {
    /**
     * Each subclass fixes this with an initializer, so the event is chosen by choosing the class
     * and never passed in. EventHandler looks it up in eventCategoryMap to decide whether to
     * flush.
     */
    abstract val event : Event
    /**
     * This is a val on the base type but a var in each subclass, so it can only be replaced
     * through a subclass reference. It is nullable here even for the subclasses that require
     * non-null data.
     */
    abstract val metaData: EventData?
    abstract var timestamp : Instant


    /**
     * Every subclass has this shape: a one-argument constructor for the metadata, a constant event
     * and a lateinit timestamp. A new subclass therefore also needs its own Event constant and a
     * matching branch in EventHandler.triggerCallback.
     */
    @Serializable
    class AudioOffEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.AUDIO_OFF

        /**
         * This is not set at construction. EventHandler.callEvent assigns it before storing the
         * entry, and reading it earlier throws UninitializedPropertyAccessException.
         */
        override lateinit var timestamp : Instant
    }

    @Serializable
    class AudioOnEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.AUDIO_ON

        override lateinit var timestamp : Instant
    }

    @Serializable
    class AudioPlaybackFailureEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.AUDIO_PLAYBACK_FAILURE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class AudioTrackFailureEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.AUDIO_TRACK_FAILURE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class CallJoinBeginEntry(override var metaData: EventData) : EventEntry() {
        override val event = Event.CALL_JOIN_BEGIN

        override lateinit var timestamp : Instant
    }

    @Serializable
    class DisconnectEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.DISCONNECT

        override lateinit var timestamp : Instant
    }

    @Serializable
    class DominantSpeakerEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.DOMINANT_SPEAKER

        override lateinit var timestamp : Instant
    }

    @Serializable
    class LegacySwitchEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.LEGACY_SWITCH

        override lateinit var timestamp : Instant
    }

    @Serializable
    class MediaPermissionEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.MEDIA_PERMISSION

        override lateinit var timestamp : Instant
    }

    @Serializable
    class NetworkQualityTestBeginEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.NETWORK_QUALITY_TEST_BEGIN

        override lateinit var timestamp : Instant
    }

    @Serializable
    class NetworkQualityTestEndEntry(override var metaData: EventData) : EventEntry() {
        override val event = Event.NETWORK_QUALITY_TEST_END

        override lateinit var timestamp : Instant
    }

    @Serializable
    class ParticipantRoleToggleEntry(override var metaData: EventData) : EventEntry() {
        override val event = Event.PARTICIPANT_ROLE_TOGGLE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class PingStatsEntry(override var metaData: EventData) : EventEntry() {
        override val event = Event.PING_STATS

        override lateinit var timestamp : Instant
    }

    @Serializable
    class PreCallTestBeginEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.PRE_CALL_TEST_BEGIN

        override lateinit var timestamp : Instant
    }

    @Serializable
    class PreCallTestCompleteEntry(override var metaData: EventData) : EventEntry() {
        override val event = Event.PRE_CALL_TEST_COMPLETE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class ReconnectAttemptEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.RECONNECT_ATTEMPT

        override lateinit var timestamp : Instant
    }

    @Serializable
    class ScreenShareRequestedEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.SCREEN_SHARE_REQUESTED

        override lateinit var timestamp : Instant
    }

    @Serializable
    class ScreenShareStartedEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.SCREEN_SHARE_STARTED

        override lateinit var timestamp : Instant
    }

    @Serializable
    class ScreenShareStoppedEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.SCREEN_SHARE_STOPPED

        override lateinit var timestamp : Instant
    }

    @Serializable
    class TransportConnectedEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.TRANSPORT_CONNECTED

        override lateinit var timestamp : Instant
    }

    @Serializable
    class VideoOffEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.VIDEO_OFF

        override lateinit var timestamp : Instant
    }

    @Serializable
    class VideoOnEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.VIDEO_ON

        override lateinit var timestamp : Instant
    }

    @Serializable
    class VideoPlaybackFailureEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.VIDEO_PLAYBACK_FAILURE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class VideoTrackFailureEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.VIDEO_TRACK_FAILURE

        override lateinit var timestamp : Instant
    }

    @Serializable
    class WebSocketConnectedEntry(override var metaData: EventData?) : EventEntry() {
        override val event = Event.WEB_SOCKET_CONNECTED

        override lateinit var timestamp : Instant
    }
    companion object
}
