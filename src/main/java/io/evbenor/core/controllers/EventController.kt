/*
 * Keeps three registries of listeners (room, livestream and data) and fans each DyteEventType out
 * to the matching callbacks. triggerEvent launches on the inherited serialScope and switches to
 * Dispatchers.Main, so callbacks run on the main thread after the call returns. Several branches
 * read current state from sibling controllers in controllerContainer at dispatch time rather than
 * from the event itself. Every branch iterates over a fresh copy of its list, so a listener may
 * add or remove listeners from inside a callback. A completed leave ends with dispose, which
 * empties the room and data registries.
 */
package io.evbenor.core.controllers

import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EventController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer),
    IEventController {
    /**
     * Receives init, join, leave, end and active-tab callbacks.
     */
    private val roomEventsListeners = ArrayList<DyteMeetingRoomEventsListener>()

    /**
     * Receives livestream state, viewer count and error callbacks; dispose leaves this list
     * intact.
     */
    private val liveStreamEventsListeners = ArrayList<DyteLiveStreamEventsListener>()

    /**
     * Receives permission, plugin, meta and screen-share updates.
     */
    private val dataUpdateListeners = ArrayList<DyteDataUpdateListener>()

    /**
     * Returns at once; delivery happens later inside the coroutine on the main dispatcher.
     */
    override fun triggerEvent(eventType: DyteEventType) {
        serialScope.launch { withContext(Dispatchers.Main) { triggerEventInternal(eventType) } }
    }

    /**
     * Dispatches on the caller's thread with no coroutine hop, unlike triggerEvent.
     */
    internal fun triggerEventInternal(eventType: DyteEventType) {
        when (eventType) {
            // room events
            DyteEventType.OnMeetingRoomInitStarted -> {
                // Copying first means a listener that unregisters during its callback does not
                // disturb this loop.
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingInitStarted() }
            }

            DyteEventType.OnMeetingRoomInitCompleted -> {
                // Data listeners first receive self permissions and then the active plugins, and
                // only afterwards do room listeners get onMeetingInitCompleted. Permissions and
                // plugins are therefore already delivered when that callback runs.
                val dataUpdatedListeners = ArrayList(dataUpdateListeners)
                dataUpdatedListeners.forEach { dataUpdateListener ->
                    dataUpdateListener.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
                ArrayList(dataUpdateListeners).forEach { dataUpdateListener ->
                    dataUpdateListener.onPluginsUpdates(controllerContainer.pluginsController.activePlugins)
                }
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingInitCompleted() }
            }

            is DyteEventType.OnMeetingRoomInitFailed -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingInitFailed(eventType.exception) }
            }

            DyteEventType.OnMeetingRoomLeaveStarted -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingRoomLeaveStarted() }
            }

            DyteEventType.OnMeetingEnded -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingEnded() }
            }

            DyteEventType.OnMeetingRoomLeave -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingRoomLeaveCompleted() }
                // Runs after the leave callbacks, so those listeners are still notified before the
                // room and data lists are cleared. They must register again to hear about a later
                // meeting.
                dispose()
            }

            is DyteEventType.OnActiveTabUpdate -> {
                val listeners = ArrayList(roomEventsListeners)
                // Each listener gets two calls: first the whole ActiveTab, then its id and type as
                // separate arguments.
                listeners.forEach {
                    it.onActiveTabUpdate(eventType.activeTab)
                    it.onActiveTabUpdate(eventType.activeTab.id, eventType.activeTab.type)
                }
            }

            DyteEventType.OnMeetingRoomJoinStarted -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingRoomJoinStarted() }
            }

            is DyteEventType.OnMeetingRoomJoined -> {
                val listeners = ArrayList(roomEventsListeners)
                // The order here is the reverse of init completion: room listeners hear of the
                // join before data listeners get the permissions.
                listeners.forEach { it.onMeetingRoomJoinCompleted() }
                val dataUpdatedListeners = ArrayList(dataUpdateListeners)
                dataUpdatedListeners.forEach { dataUpdateListener ->
                    dataUpdateListener.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
            }

            is DyteEventType.OnMeetingRoomJoinFailed -> {
                val listeners = ArrayList(roomEventsListeners)
                listeners.forEach { it.onMeetingRoomJoinFailed(eventType.exception) }
            }

            // livestream events
            DyteEventType.OnLiveStreamStarting -> {
                val listeners = ArrayList(liveStreamEventsListeners)
                listeners.forEach { it.onLiveStreamStarting() }
            }

            DyteEventType.OnLiveStreamStarted -> {
                // A state update carrying livestreamData goes out before onLiveStreamStarted, so
                // listeners see the new data first. The ending and error branches follow the same
                // order.
                val livestreamEventListeners = ArrayList(liveStreamEventsListeners)
                livestreamEventListeners.forEach { listener ->
                    listener.onLiveStreamStateUpdate(
                        controllerContainer.liveStreamController.livestreamData,
                    )
                }
                ArrayList(liveStreamEventsListeners).forEach { it.onLiveStreamStarted() }
            }

            DyteEventType.OnLiveStreamEnding -> {
                val listeners = ArrayList(liveStreamEventsListeners)
                listeners.forEach { it.onLiveStreamEnding() }
            }

            DyteEventType.OnLiveStreamEnded -> {
                val livestreamEventListeners = ArrayList(liveStreamEventsListeners)
                livestreamEventListeners.forEach { listener ->
                    listener.onLiveStreamStateUpdate(
                        controllerContainer.liveStreamController.livestreamData,
                    )
                }
                ArrayList(liveStreamEventsListeners).forEach { it.onLiveStreamEnded() }
            }

            DyteEventType.OnLiveStreamErrored -> {
                val livestreamEventListeners = ArrayList(liveStreamEventsListeners)
                livestreamEventListeners.forEach { listener ->
                    listener.onLiveStreamStateUpdate(
                        controllerContainer.liveStreamController.livestreamData,
                    )
                }

                val listeners = ArrayList(liveStreamEventsListeners)
                listeners.forEach { it.onLiveStreamErrored() }
            }

            is DyteEventType.OnViewerCountUpdated -> {
                val listeners = ArrayList(liveStreamEventsListeners)
                listeners.forEach { it.onViewerCountUpdated(eventType.count) }
            }

            // data listeners
            DyteEventType.OnMetaUpdate -> {
                // All five values are read from metaController when dispatched, and meetingType is
                // reduced to its enum name.
                val dataUpdatedListeners = ArrayList(dataUpdateListeners)
                dataUpdatedListeners.forEach { dataUpdateListener ->
                    dataUpdateListener.onMetaUpdate(
                        controllerContainer.metaController.roomName,
                        controllerContainer.metaController.meetingTitle,
                        controllerContainer.metaController.meetingStatedTimestamp,
                        controllerContainer.metaController.meetingType.name,
                        controllerContainer.metaController.designToken,
                    )
                }
            }

            is DyteEventType.OnScreenShareUpdate -> {
                val listeners = ArrayList(dataUpdateListeners)
                listeners.forEach { listener -> listener.onScreenShareUpdate(eventType.screenShares) }
            }

            is DyteEventType.OnPluginsUpdates -> {
                ArrayList(dataUpdateListeners).forEach { dataUpdateListener ->
                    dataUpdateListener.onPluginsUpdates(
                        eventType.activePlugins,
                    )
                }
            }

            DyteEventType.OnAudioDevicesChanged -> {
                // Audio device changes go to selfController's own listeners through emitEvent, not
                // to any list held here.
                controllerContainer.selfController.emitEvent { it.onAudioDevicesUpdated() }
            }
        }
    }

    override fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        roomEventsListeners.add(roomEventsListener)
    }

    override fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {
        // add does not deduplicate and remove drops only the first match. A listener added twice
        // is therefore called twice per event and needs two removals.
        if (roomEventsListeners.contains(roomEventsListener)) {
            roomEventsListeners.remove(roomEventsListener)
        }
    }

    override fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        liveStreamEventsListeners.add(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        if (liveStreamEventsListeners.contains(liveStreamEventsListener)) {
            liveStreamEventsListeners.remove(liveStreamEventsListener)
        }
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        dataUpdateListeners.add(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        // There is no contains check, but remove on an absent listener simply returns false, so
        // the result is the same as in the other removers.
        dataUpdateListeners.remove(dataUpdateListener)
    }

    /**
     * Livestream listeners are not cleared, so they remain registered across a leave.
     */
    override fun dispose() {
        roomEventsListeners.clear()
        dataUpdateListeners.clear()
    }
}
