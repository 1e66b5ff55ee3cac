/*
 * Defines the closed set of meeting-room, livestream and data events that EventController
 * dispatches to its listeners. Singleton objects carry no data, while classes carry the exception,
 * participant, viewer count, tab or list that the matching callback receives.
 * EventController.triggerEventInternal has one branch per subtype, so a new subtype needs a branch
 * there too.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.spotlight.ActiveTab

internal sealed class DyteEventType {
    object OnMeetingRoomInitStarted : DyteEventType()

    object OnMeetingRoomInitCompleted : DyteEventType()

    /**
     * The exception is passed unchanged to each room listener's onMeetingInitFailed.
     */
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomJoinStarted : DyteEventType()

    /**
     * The participant is not read when this event is dispatched; only the join-completed callback
     * and a permissions push follow.
     */
    class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomLeaveStarted : DyteEventType()

    object OnMeetingRoomLeave : DyteEventType()

    object OnMeetingEnded : DyteEventType()

    object OnLiveStreamStarted : DyteEventType()

    object OnLiveStreamEnded : DyteEventType()

    object OnLiveStreamStarting : DyteEventType()

    object OnLiveStreamEnding : DyteEventType()

    class OnViewerCountUpdated(val count: Int) : DyteEventType()

    object OnLiveStreamErrored : DyteEventType()

    class OnActiveTabUpdate(val activeTab: ActiveTab) : DyteEventType()

    object OnMetaUpdate : DyteEventType()

    /**
     * The list is forwarded as-is to every data listener's onScreenShareUpdate.
     */
    class OnScreenShareUpdate(val screenShares: List<DyteJoinedMeetingParticipant>) :
        DyteEventType()

    class OnPluginsUpdates(val activePlugins: List<DytePlugin>) : DyteEventType()

    object OnAudioDevicesChanged : DyteEventType()
}
