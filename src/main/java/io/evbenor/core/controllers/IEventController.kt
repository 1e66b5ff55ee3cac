/*
 * Declares how events are fired to the app and how room, livestream and data-update listeners are
 * added and removed.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener

internal interface IEventController {
    /**
     * LiveStreamController calls this right after it replaces livestreamData, so a listener that
     * reads the data sees the new state.
     */
    fun triggerEvent(eventType: DyteEventType)
    fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)
    fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener)
    fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
    fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
    fun dispose()
}
