/*
 * Room-wide participant callbacks, all with empty defaults, so an implementer overrides only what
 * it needs; single-participant changes have their own DyteParticipantUpdateListener.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteRoomParticipants

/** The room's participants: joins and leaves, the active page, pins, screen shares and media. */
interface DyteParticipantEventsListener : EventListener {
    fun onAllParticipantsUpdated(participants: MutableList<DyteParticipant>) {}

    fun onUpdate(participants: DyteRoomParticipants) {}

    fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) {}

    fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) {}

    /**
     * The participant is non-null; the no-speaker case has its own callback below.
     */
    fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) {}

    fun onNoActiveSpeaker() {}

    fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) {}

    fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) {}

    /**
     * Has no arguments, unlike the started and ended callbacks.
     */
    fun onScreenSharesUpdated() {}

    /**
     * The participant is the base type DyteMeetingParticipant, unlike the joined-participant
     * callbacks around it.
     */
    fun onAudioUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) {}

    fun onVideoUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) {}

    fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) {}
}
