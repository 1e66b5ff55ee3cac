package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import dyte.io.uikit.view.participanttile.DyteParticipantTileView
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/** The large tile of the grid: a pinned participant's camera, or a participant's screen share. */
class DyteVideoPeer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DyteParticipantTileView(context, attrs) {
    fun refresh(participant: DyteJoinedMeetingParticipant, isScreenShare: Boolean = false) {
        if (isScreenShare) show(participant, true) { participant.getScreenShareVideoView() } else activate(participant)
    }
}
