/*
 * Tells a participant listener that the participant held in a shared Ref has left.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlin.jvm.internal.Ref

internal class PeerLeaveNotifier(
    private val peerToRemove: Ref.ObjectRef<DyteJoinedMeetingParticipant>
) : Function1<DyteParticipantEventsListener, Unit> {
    override fun invoke(it: DyteParticipantEventsListener) {
        // Reads the Ref at call time, so later reassignments are seen.
        it.onParticipantLeave(peerToRemove.element)
    }
}
