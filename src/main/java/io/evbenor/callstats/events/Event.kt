package io.evbenor.callstats.events

import kotlinx.serialization.Serializable

@Serializable
enum class Event {
    AUDIO_OFF,
    AUDIO_ON,
    AUDIO_PLAYBACK_FAILURE,
    AUDIO_TRACK_FAILURE,
    CALL_JOIN_BEGIN,
    DISCONNECT,
    DOMINANT_SPEAKER,
    LEGACY_SWITCH,
    MEDIA_PERMISSION,
    NETWORK_QUALITY_TEST_BEGIN,
    NETWORK_QUALITY_TEST_END,
    PARTICIPANT_ROLE_TOGGLE,
    PING_STATS,
    PRE_CALL_TEST_BEGIN,
    PRE_CALL_TEST_COMPLETE,
    RECONNECT_ATTEMPT,
    SCREEN_SHARE_REQUESTED,
    SCREEN_SHARE_STARTED,
    SCREEN_SHARE_STOPPED,
    TRANSPORT_CONNECTED,
    VIDEO_OFF,
    VIDEO_ON,
    VIDEO_PLAYBACK_FAILURE,
    VIDEO_TRACK_FAILURE,
    WEB_SOCKET_CONNECTED,
}

/** A major event sends everything recorded so far to the data sink. */
enum class EventCategory { MAJOR_EVENT, MINOR_EVENT }

val eventCategoryMap: Map<Event, EventCategory> = Event.entries.associateWith {
    when (it) {
        Event.CALL_JOIN_BEGIN, Event.PING_STATS, Event.DISCONNECT -> EventCategory.MAJOR_EVENT
        else -> EventCategory.MINOR_EVENT
    }
}

/** The events of InternalEventsHandler's bus; the call-stats client raises none of its own yet. */
enum class InternalEvents
