/*
 * Callbacks an emitter calls as self's stage status, the requests to join the stage and who
 * presents change. Every method has an empty default body, so a listener overrides only the ones
 * it needs.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/** The stage of a webinar or livestream: self's status, requests to join it, and who presents. */
interface DyteStageEventListener : EventListener {
    fun onStageStatusUpdated(stageStatus: StageStatus) {}

    fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) {}

    fun onAddedToStage() {}

    fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) {}

    fun onRemovedFromStage() {}

    /**
     * Kept so older listeners still compile; onStageStatusUpdated carries the same change as a
     * status value.
     */
    @Deprecated("Please use onStageStatusUpdated()")
    fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) {}

    fun onParticipantRemovedFromStage(participant: DyteJoinedMeetingParticipant) {}

    /** Self may now join the stage. */
    fun onPresentRequestReceived() {}

    fun onPresentRequestClosed(participant: DyteJoinedMeetingParticipant) {}

    fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) {}

    /**
     * Gets a whole list of participants at once, unlike the callbacks above, which each get one
     * participant.
     */
    fun onStageRequestsUpdated(requests: List<DyteJoinedMeetingParticipant>) {}
}
