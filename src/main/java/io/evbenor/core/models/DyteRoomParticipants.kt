package io.evbenor.core.models

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.host.IHostController

/**
 * The room's participants, read from ParticipantController at each access: everyone joined (self
 * included), the grid's current page, the pinned one, those sharing a screen and those waiting.
 */
class DyteRoomParticipants internal constructor(
    private val participantController: ParticipantController,
    private val hostController: IHostController,
) {
    val joined: List<DyteJoinedMeetingParticipant> get() = participantController.joinedParticipants
    val active: List<DyteJoinedMeetingParticipant> get() = participantController.activeParticipants
    val pinned: DyteJoinedMeetingParticipant? get() = participantController.pinnedParticipant
    val screenShares: List<DyteScreenShareMeetingParticipant>
        get() = participantController.screenshareParticipants
    val waitlisted: List<DyteWaitlistedParticipant> get() = participantController.waitlistedParticipants
    val currentPageNumber: Int get() = participantController.currentPageNumber

    /** Shows page [pageNumber] of the grid; active holds that page on return. */
    fun setPage(pageNumber: Int) = participantController.setPage(pageNumber)

    fun disableAllAudio() = hostController.muteAllAudio()

    fun disableAllVideo() = hostController.muteAllVideo()

    fun kickAll() = hostController.kickAll()
}
