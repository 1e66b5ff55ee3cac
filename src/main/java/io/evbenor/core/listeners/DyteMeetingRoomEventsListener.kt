package io.evbenor.core.listeners

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.spotlight.ActiveTab

/**
 * The meeting's life: init, join, leave and end, the spotlit tab, and (as a connection listener)
 * the connection to the meeting room.
 */
interface DyteMeetingRoomEventsListener : DyteConnectionEventListener {
    fun onMeetingInitStarted() {}

    fun onMeetingInitCompleted() {}

    fun onMeetingInitFailed(exception: Exception) {}

    fun onMeetingRoomJoinStarted() {}

    fun onMeetingRoomJoinCompleted() {}

    fun onMeetingRoomJoinFailed(exception: Exception) {}

    fun onMeetingRoomLeaveStarted() {}

    fun onMeetingRoomLeaveCompleted() {}

    fun onMeetingEnded() {}

    fun onActiveTabUpdate(activeTab: ActiveTab) {}

    fun onActiveTabUpdate(id: String, tabType: ActiveTabType) {}
}
