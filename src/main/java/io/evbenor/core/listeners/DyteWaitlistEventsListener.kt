package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteWaitlistedParticipant

/** Who waits to be let in, as a host that may accept them hears it. */
interface DyteWaitlistEventsListener : EventListener {
    fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) {}

    fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) {}

    fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) {}

    fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) {}
}
