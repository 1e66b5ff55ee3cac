package dyte.io.uikit.view.dytegrid

import io.evbenor.core.models.DyteJoinedMeetingParticipant

/** One tile of the grid: whose it is, how many of the grid's 12 columns it spans, and its size. */
data class GridChildData(
    val participant: DyteJoinedMeetingParticipant,
    val span: Int,
    val type: GridViewType,
    val forceRender: Boolean
)
