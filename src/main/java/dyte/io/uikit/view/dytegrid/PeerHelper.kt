/*
 * Turns joined participants into grid cell descriptions, each holding a participant, a span
 * number, a GridViewType and the forceRender flag. A horizontal strip gives every participant the
 * same type; otherwise the participant count and orientation pick one type and span shared by all
 * cells. Nothing is kept between calls.
 */
package dyte.io.uikit.view.dytegrid

import io.evbenor.core.models.DyteJoinedMeetingParticipant

internal class PeerHelper {

    /**
     * Returns an empty list when data is empty. It also returns an empty list when forHorizontal
     * is false and there are more than nine participants, because no branch of the when below
     * matches those counts.
     */
    fun getChilds(
        data: List<DyteJoinedMeetingParticipant>,
        forHorizontal: Boolean = false,
        forceRender: Boolean = false,
        isPortrait: Boolean = false
    ): List<GridChildData> {
        val childs: MutableList<GridChildData> = mutableListOf()

        // This path ignores the count. For example, three participants in portrait give three
        // HalfWidthFullHeight cells of span 1.
        if (forHorizontal) {
            data.forEach {
                childs.add(
                    GridChildData(
                        it,
                        1,
                        if (isPortrait) GridViewType.HalfWidthFullHeight else GridViewType.FullWidthHalfHeight,
                        forceRender
                    )
                )
            }
            return childs
        }

        when {
            data.size == 1 -> {
                childs.add(
                    GridChildData(
                        data[0],
                        12,
                        GridViewType.FullWidthFullHeight,
                        forceRender
                    )
                )
            }
            // Counts two through nine share one type and span. For example, five participants in
            // landscape give five ThirdWidthHalfHeight cells of span 4.
            data.size <= 9 -> {
                val (type, span) = when (data.size) {
                    2 -> {
                        if (isPortrait) {
                            Pair(GridViewType.FullWidthHalfHeight, 12)
                        } else {
                            Pair(GridViewType.HalfWidthFullHeight, 6)
                        }
                    }
                    3 -> {
                        if (isPortrait) {
                            Pair(GridViewType.HalfWidthHalfHeight, 6)
                        } else {
                            Pair(GridViewType.ThirdWidthFullHeight, 4)
                        }
                    }
                    4 -> {
                        Pair(GridViewType.HalfWidthHalfHeight, 6)
                    }
                    5 -> {
                        if (isPortrait) {
                            Pair(GridViewType.HalfWidthThirdHeight, 6)
                        } else {
                            Pair(GridViewType.ThirdWidthHalfHeight, 4)
                        }
                    }
                    6 -> {
                        Pair(GridViewType.HalfWidthThirdHeight, 6)
                    }
                    else -> {
                        // Reached for seven, eight and nine participants, in either orientation.
                        Pair(GridViewType.ThirdWidthThirdHeight, 4)
                    }
                }
                data.forEach {
                    childs.add(GridChildData(it, span, type, forceRender))
                }
            }
        }

        return childs
    }

}
