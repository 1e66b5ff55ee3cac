/*
 * Every method has an empty default body, so an implementer overrides only the states it needs;
 * DyteMeetingRoomEventsListener inherits all seven.
 */
package io.evbenor.core.listeners

/** The meeting's connection to its servers. */
interface DyteConnectionEventListener : EventListener {
    fun onConnectingToMeetingRoom() {}

    fun onConnectedToMeetingRoom() {}

    fun onMeetingRoomConnectionFailed() {}

    fun onMeetingRoomDisconnected() {}

    fun onReconnectingToMeetingRoom() {}

    fun onReconnectedToMeetingRoom() {}

    fun onMeetingRoomReconnectionFailed() {}
}
