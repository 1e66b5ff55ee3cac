/*
 * Predicate that is true for a joined participant whose id equals the given peer id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerIdMatcher(
    private val peerId: String
) : Function1<DyteJoinedMeetingParticipant, Boolean> {
    override fun invoke(it: DyteJoinedMeetingParticipant): Boolean = it.id == peerId
}
