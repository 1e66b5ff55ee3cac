/*
 * Provides a meeting client that sends every feature accessor, lifecycle call and listener
 * registration to one Controller built from the platform utilities provider. The lifecycle calls
 * (init, joinRoom, leaveRoom, release) return at once. Each is queued as a coroutine on the
 * single-threaded serial scope, and callers learn the outcome only through callbacks. The callback
 * variants wrap the controller call in try/catch, so a thrown exception is logged and becomes a
 * failure callback. Listener add and remove calls run at once on the caller's thread and cast each
 * typed listener to the common EventListener before passing it to the controller's matching
 * listener group.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class DyteMobileClient internal constructor(dytePlatformUtilsProvider: IDytePlatformUtilsProvider): IDyteClient {
    /**
     * Every getter and listener method below goes through this one controller, which exists from
     * construction. Property getters and listener registration therefore work before init has run
     * or finished.
     */
    private var controller: Controller = Controller(dytePlatformUtilsProvider)
    /**
     * One serial scope runs every queued lifecycle call, so init, joinRoom, leaveRoom and release
     * execute one at a time in the order they were called.
     */
    private val serialScope = CoroutineScope(
        Dispatchers.IO.limitedParallelism(1, "DyteMobileClient") + SupervisorJob() +
            CoroutineExceptionHandler { _, throwable ->
                DyteLogger.error("DyteMeeting::serial_error", Exception(throwable))
            }
    )

    /**
     * Each getter reads the controller's member on every access instead of caching it, so callers
     * see whatever object the controller holds at that moment.
     */
    override val localUser: DyteSelfParticipant
        get() = controller.self

    override val participants: DyteRoomParticipants
        get() = controller.participants

    override val chat: DyteChat
        get() = controller.chat

    override val recording: DyteRecording
        get() = controller.recording

    override val polls: DytePoll
        get() = controller.polls

    override val meta: DyteMeta
        get() = controller.meta

    override val plugins: DytePlugins
        get() = controller.plugins

    override val liveStream: DyteLiveStream
        get() = controller.liveStream

    override val stage: DyteStage
        get() = controller.stage

    override fun init(dyteMeetingInfo: DyteMeetingInfo) {
        // Fire-and-forget: a thrown exception reaches the scope's CoroutineExceptionHandler and is
        // logged as serial_error. The SupervisorJob keeps the scope alive, so later queued calls
        // still run.
        serialScope.launch {
            controller.init(dyteMeetingInfo)
        }
    }


    override fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        serialScope.launch {
            try {
                // The caller's callbacks are passed to the controller inside lambdas, so the
                // controller decides when they fire and on which thread.
                controller.init(
                    dyteMeetingInfo,
                    onSuccess = { onSuccess() },
                    onFailure = { onFailed() }
                )
            } catch (exception: Exception) {
                DyteLogger.error(
                    "DyteMeeting::init::${exception.message}",
                    exception
                )
                // The failure callback is posted to a fresh main-thread scope and not awaited, so
                // the serial queue can start the next call before onFailed runs.
                MainScope().launch {
                    onFailed()
                }
            }
        }

    }


    override fun joinRoom()  {
        // Same queuing as the plain init: nothing is reported to the caller, and exceptions only
        // reach the scope's handler.
        serialScope.launch {
            controller.joinRoom()
        }
    }

    override fun joinRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        serialScope.launch {
            try {
                controller.joinRoom(
                    onSuccess = { onSuccess() },
                    onFailure = { onFailed() }
                )
            } catch (exception: Exception) {
                // Unlike the init catch path, withContext suspends the serial queue until onFailed
                // returns on the main thread. Only after that is the exception printed and logged.
                withContext(Dispatchers.Main) {
                    onFailed()
                }
                exception.printStackTrace()
                DyteLogger.error(
                    "DyteMeeting::join_room_error ${exception.message}",
                    exception
                )
            }
        }
    }


    override fun leaveRoom() {
        // Controller.leaveRoom is only awaited here; on failure the exception goes to the scope's
        // handler.
        serialScope.launch {
            controller.leaveRoom()
        }
    }

    override fun leaveRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        serialScope.launch {
            try {
                // Controller.leaveRoom takes no callbacks here, so success is decided by this
                // class: if the call returns without throwing, onSuccess runs on the main thread.
                controller.leaveRoom()
                withContext(Dispatchers.Main) {
                    onSuccess()
                }

            } catch (exception: Exception) {
                // The failure callback runs on the main thread before the error is logged, and the
                // queue waits for it to finish.
                withContext(Dispatchers.Main) {
                    onFailed()
                }
                DyteLogger.error(
                    "DyteMeeting::leave_room_error",
                    exception
                )
            }
        }
    }



    override fun release() {
        // Any error from this release goes only to the scope's exception handler.
        serialScope.launch {
            controller.release()
        }
    }

    /**
     * If controller.release throws, the exception is logged and onReleaseFailed is called with
     * Unknown_Error.
     */
    override fun release(onReleaseSuccess: () -> Unit, onReleaseFailed: (DyteError) -> Unit) {
        serialScope.launch {
            try{
                // These callbacks are passed through unwrapped, so the controller alone decides
                // their thread and timing. The catch below covers only exceptions that escape the
                // call.
                controller.release(onReleaseSuccess, onReleaseFailed)
            }catch (exception: Exception){
                DyteLogger.error(
                    "DyteMeeting::release_error",
                    exception
                )
                withContext(Dispatchers.Main) {
                    onReleaseFailed(DyteError(MeetingErrorCodes.Unknown_Error))
                }
            }
        }
    }


    override fun setUiKitInfo(name: String, version: String) {
        // Runs at once instead of being queued and only records the UI kit name and version in the
        // logger.
        DyteLogger.setUiKitSdkInfo(name, version)
    }

    override fun addMeetingRoomEventsListener(roomEventListener: DyteMeetingRoomEventsListener) {
        // Room listeners are registered in two places: the socket controller's main-thread group
        // and the event controller's room list. The remove method undoes both in the same order. A
        // listener that does not also implement EventListener fails here with ClassCastException
        // before either registration happens.
        controller.socketController.addMainThreadListener(roomEventListener as io.evbenor.core.listeners.EventListener)
        controller.eventController.addRoomEventListener(roomEventListener)
    }

    override fun removeMeetingRoomEventsListener(roomEventListener: DyteMeetingRoomEventsListener) {
        controller.socketController.removeMainThreadListener(roomEventListener as io.evbenor.core.listeners.EventListener)
        controller.eventController.removeRoomEventListener(roomEventListener)
    }

    override fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        // Each of these add/remove pairs touches exactly one controller listener group, and remove
        // passes the same cast object that add stored.
        controller.selfEventListeners.addMainThreadListener(selfEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        controller.selfEventListeners.removeMainThreadListener(selfEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.participantEventListener.addMainThreadListener(participantEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        controller.participantEventListener.removeMainThreadListener(participantEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.pluginsEventsListener.addMainThreadListener(pluginEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        controller.pluginsEventsListener.removeMainThreadListener(pluginEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        // Live-stream listeners go to the event controller's typed list, so no EventListener cast
        // is needed.
        controller.eventController.addLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        controller.eventController.removeLiveStreamEventListener(liveStreamEventsListener)
    }

    override fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        // Waitlist listeners use the same main-thread group pattern as self and participant
        // listeners.
        controller.waitlistEventsListener.addMainThreadListener(waitlistEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        controller.waitlistEventsListener.removeMainThreadListener(waitlistEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.stageEventListeners.addMainThreadListener(stageEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeStageEventsListener(stageEventsListener: DyteStageEventListener) {
        controller.stageEventListeners.removeMainThreadListener(stageEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.chatEventListeners.addMainThreadListener(chatEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        controller.chatEventListeners.removeMainThreadListener(chatEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.recordingEventListeners.addMainThreadListener(recordingEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        controller.recordingEventListeners.removeMainThreadListener(recordingEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.pollsEventListener.addMainThreadListener(pollEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        controller.pollsEventListener.removeMainThreadListener(pollEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        // Data-update listeners, like live-stream ones, are kept by the event controller without a
        // cast.
        controller.eventController.addDataUpdateListener(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        controller.eventController.removeDataUpdateListener(dataUpdateListener)
    }

    /**
     * Overload for the V2 meeting info with argument-free callbacks. Controller-reported outcomes
     * come through the named lambdas, and thrown exceptions follow the same posted-failure path as
     * the first init.
     */
    override fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitCompleted: () -> Unit,
        onInitFailed: () -> Unit
    )  {
        serialScope.launch {
            try {
                controller.init(
                    dyteMeetingInfoV2 = dyteMeetingInfo,
                    onInitCompleted = {
                        onInitCompleted()
                    },
                    onInitFailed = {
                        onInitFailed()
                    },
                )
            } catch (exception: Exception) {
                DyteLogger.error(
                    "DyteMeeting::init::${exception.message}",
                    exception
                )
                // Posted and not awaited, so the next queued lifecycle call may run before
                // onInitFailed.
                MainScope().launch {
                    onInitFailed()
                }
            }
        }
    }

    override fun init(dyteMeetingInfo: DyteMeetingInfoV2) {
        // V2 fire-and-forget init; errors reach only the scope's exception handler.
        serialScope.launch {
            controller.init(dyteMeetingInfo)
        }
    }

    override fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitSuccess: () -> Unit,
        onInitFailure: (DyteError) -> Unit
    ) {
        serialScope.launch {
            try {
                // This overload passes the controller's DyteError through to onInitFailure
                // unchanged. Only exceptions thrown out of the call are replaced by a generic
                // Unknown_Error.
                controller.init(
                    dyteMeetingInfoV2 = dyteMeetingInfo,
                    onInitCompleted = {
                        onInitSuccess()
                    },
                    onInitFailed = {
                        onInitFailure(it)
                    },
                )
            } catch (exception: Exception) {
                DyteLogger.error(
                    "DyteMeeting::init::${exception.message}",
                    exception
                )
                // For example, if controller.init throws an IllegalStateException, the caller
                // receives DyteError(Unknown_Error) and never sees the original exception; it is
                // only logged.
                MainScope().launch {
                    onInitFailure(
                        DyteError(MeetingErrorCodes.Unknown_Error)
                    )
                }
            }
        }
    }

    override fun leaveRoom(
        onRoomLeaveSuccess: () -> Unit,
        onRoomLeaveFailure: (DyteError) -> Unit
    ) {
        serialScope.launch {
            try {
                // Success is again inferred from controller.leaveRoom returning normally, and the
                // queue waits for onRoomLeaveSuccess on the main thread.
                controller.leaveRoom()
                withContext(Dispatchers.Main) {
                    onRoomLeaveSuccess()
                }
            } catch (exception: Exception) {
                DyteLogger.error(
                    "DyteMeeting::leave_room_error",
                    exception
                )
                // Unlike the earlier leaveRoom overload, the failure callback is posted without
                // waiting, so the serial queue continues before it runs.
                MainScope().launch {
                    onRoomLeaveFailure(DyteError(MeetingErrorCodes.Unknown_Error))
                }
            }
        }
    }


    override fun addChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener) {
        // ChatChannelEventListeners is nullable. When it is null, the safe call skips the whole
        // call, including the cast, so the listener is silently not registered and no exception is
        // thrown.
        controller.chatChannelEventListeners?.addMainThreadListener(chatChannelEventsListener as io.evbenor.core.listeners.EventListener)
    }

    override fun removeChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener) {
        // Removal is likewise skipped when the group is null. A listener added while the group was
        // null is therefore never present to remove.
        controller.chatChannelEventListeners?.removeMainThreadListener(chatChannelEventsListener as io.evbenor.core.listeners.EventListener)
    }
}
