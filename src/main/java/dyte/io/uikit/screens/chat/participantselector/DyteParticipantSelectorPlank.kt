package dyte.io.uikit.screens.chat.participantselector

import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * One entry of the chat's participant selector: everyone (no participant) or one participant, to
 * whom the chat then writes privately.
 */
class DyteParticipantSelectorPlank(val participant: DyteJoinedMeetingParticipant?) {
    val name: String
        get() = participant?.name ?: "Everyone"
}
