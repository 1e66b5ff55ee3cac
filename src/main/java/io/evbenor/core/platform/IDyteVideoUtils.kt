/*
 * Declares video views for participants: a camera view, a screen-share view and a self preview,
 * teardown for one participant or for all, and a switch that turns view caching on or off.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/** Makes and keeps the views that show participants' video. */
internal interface IDyteVideoUtils {
    fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView

    fun getSelfPreview(): VideoView

    fun getScreenShareView(participant: DyteJoinedMeetingParticipant): VideoView

    fun destroyView(participant: DyteMeetingParticipant)

    fun destroyScreenShare(participant: DyteMeetingParticipant)

    fun destroyAll()

    /**
     * Pairs with enableCache.
     */
    fun disableCache()

    fun enableCache()
}
