package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

// Activates the new page's peers on the hive node first, then deactivates the ones that left the page
internal suspend fun ParticipantController.processNewPageParticipants(
    participantsToAdd: List<DyteJoinedMeetingParticipant>,
    participantsToRemove: List<DyteJoinedMeetingParticipant>
) {
    // Both casts throw ClassCastException unless roomNodeController is a HiveController. Peers are
    // processed one at a time, each call awaited.
    participantsToAdd.forEach { participant ->
        (roomNodeController as HiveController).activatePeer(participant.id)
    }
    participantsToRemove.forEach { participant ->
        (roomNodeController as HiveController).deactivatePeer(participant.id)
    }
}
