package io.evbenor.core.models

/** The kind of meeting, as the participant's preset names it in its viewType. */
enum class DyteMeetingType {
    GROUP_CALL,
    WEBINAR,
    AUDIO_ROOM,
    LIVESTREAM,
    CHAT;

    companion object {
        /** The preset's viewType string by exact name; an unknown one is a group call. */
        internal fun fromViewTypeString(viewType: String): DyteMeetingType =
            entries.firstOrNull { it.name == viewType } ?: GROUP_CALL
    }
}
