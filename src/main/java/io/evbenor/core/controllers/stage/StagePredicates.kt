package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.PeerIdMatcher
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import socket.livestreaming.StageRequest

// Which participants the stage controller looks for.

internal typealias ParticipantToGrantAccess = PeerIdMatcher

internal typealias ParticipantToKick = PeerIdMatcher

internal class RequestingPeer(private val stageRequest: StageRequest) : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == stageRequest.peer_id
}

/** Those watching a webinar rather than presenting in it. */
internal object ViewerFilter : (DyteJoinedMeetingParticipant) -> Boolean {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.stageStatus != StageStatus.ON_STAGE
}
