/*
 * Adapts a joined participant into a callback that calls onParticipantPinned on each listener it
 * is given.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class ParticipantPinnedNotifier(
    private val participant: DyteJoinedMeetingParticipant
) : Function1<DyteParticipantEventsListener, Unit> {
    override fun invoke(it: DyteParticipantEventsListener) {
        it.onParticipantPinned(participant)
    }
}
