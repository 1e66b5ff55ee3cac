package io.evbenor.core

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

/**
 * Declares the interface for Dyte client.
 *
 * Provides methods to initialise and release Dyte client and join/leave a room.
 */
interface IDyteClient {

    /**
     *
     * Instantiates and initializes the Dyte SDK with Meeting Info
     * This should be the first method to be invoked for Dyte SDK
     *
     * @param dyteMeetingInfo Instance of [DyteMeetingInfo]
     */
    @Suppress("unused")
    fun init(dyteMeetingInfo: DyteMeetingInfo)

    /**
     * Initializes the Dyte Client with Meeting Info and calls
     * the callbacks based on the status of initialisation
     *
     * @param dyteMeetingInfo Instance of [DyteMeetingInfo]
     * @param onInitCompleted Success Callback
     * @param onInitFailed Failure Callback
     */
    @Suppress("unused")
    fun init(
        dyteMeetingInfo: DyteMeetingInfo,
        onInitCompleted: () -> Unit,
        onInitFailed: () -> Unit
    )

    /**
     *
     * Instantiates and initializes the Dyte SDK with Meeting Info
     * This should be the first method to be invoked for Dyte SDK
     *
     * @param dyteMeetingInfo Instance of [DyteMeetingInfoV2]
     */
    @Suppress("unused")
    fun init(dyteMeetingInfo: DyteMeetingInfoV2)

    /**
     * Initializes the Dyte Client with Meeting Info and calls
     * the callbacks based on the status of initialisation
     *
     * @param dyteMeetingInfo Instance of [DyteMeetingInfoV2]
     * @param onInitCompleted Success Callback
     * @param onInitFailed Failure Callback
     */
    @Suppress("unused")
    fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitCompleted: () -> Unit,
        onInitFailed: () -> Unit
    )

    /**
     * Initializes the Dyte Client with Meeting Info and calls
     * the callbacks based on the status of initialisation
     *
     * @param dyteMeetingInfo Instance of [DyteMeetingInfoV2]
     * @param onInitSuccess Success Callback
     * @param onInitFailure Failure Callback
     */
    @Suppress("unused")
    fun init(
        dyteMeetingInfo: DyteMeetingInfoV2,
        onInitSuccess: () -> Unit,
        onInitFailure: (DyteError) -> Unit
    )

    /**
     *
     * Create a connection to the room
     */
    @Suppress("unused")
    fun joinRoom()

    /**
     * Create a connection to the room and calls
     * the callbacks based on the connection status
     *
     * @param onRoomJoined Success Callback
     * @param onRoomJoinFailed Failure Callback
     */
    @Suppress("unused")
    fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit)

    /**
     * Requests for leaving of the room without calling back
     */
    @Suppress("unused")
    fun leaveRoom()

    /**
     * Requests for leaving the room and calls
     * the callbacks based on connection status
     *
     * @param onRoomLeft Success Callback
     * @param onRoomLeaveFailed Failure Callback
     */
    @Suppress("unused")
    fun leaveRoom(onRoomLeft: () -> Unit, onRoomLeaveFailed: () -> Unit)

    /**
     * Requests for leaving the room and calls
     * the callbacks based on connection status
     *
     * @param onRoomLeaveSuccess Success Callback
     * @param onRoomLeaveFailure Failure Callback
     */
    @Suppress("unused")
    fun leaveRoom(onRoomLeaveSuccess: () -> Unit, onRoomLeaveFailure: (error: DyteError) -> Unit)

    /**
     * Request for releasing the connection
     */
    @Suppress("unused")
    fun release()

    /**
     * Request for releasing the connection, calls
     * the callbacks based on connection status
     *
     * @param onReleaseSuccess Success Callback
     * @param onReleaseFailed Failure Callback
     */
    @Suppress("unused")
    fun release(onReleaseSuccess: () -> Unit, onReleaseFailed: (error: DyteError) -> Unit)

    /**
     * UI Kit Info
     */
    @Suppress("unused")
    fun setUiKitInfo(name: String, version: String)

    /**
     * [DyteChat] member of [IDyteClient]
     */
    @Suppress("unused")
    val chat: DyteChat

    /**
     * [DyteLiveStream] member of [IDyteClient]
     */
    @Suppress("unused")
    val liveStream: DyteLiveStream

    /**
     * [DytePoll] member of [IDyteClient]
     */
    @Suppress("unused")
    val polls: DytePoll

    /**
     * [DyteRecording] member of [IDyteClient]
     */
    @Suppress("unused")
    val recording: DyteRecording

    /**
     * [DyteRoomParticipants] member of [IDyteClient]
     */
    @Suppress("unused")
    val participants: DyteRoomParticipants

    /**
     * [DyteSelfParticipant] member of [IDyteClient]
     */
    @Suppress("unused")
    val localUser: DyteSelfParticipant

    /**
     * [DyteMeta] member of [IDyteClient]
     */
    @Suppress("unused")
    val meta: DyteMeta

    /**
     * [DytePlugins] member of [IDyteClient]
     */
    @Suppress("unused")
    val plugins: DytePlugins

    /**
     * [DyteStage] member of [IDyteClient]
     */
    @Suppress("unused")
    val stage: DyteStage

    /**
     *
     * Adds a listener for any change to the room state
     *
     * @param participantEventsListener An instance of [DyteParticipantEventsListener]
     */
    @Suppress("unused")
    fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)

    /**
     *
     * Removes a listener for any change to the room state
     *
     * @param participantEventsListener An instance of [DyteParticipantEventsListener]
     */
    @Suppress("unused")
    fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)

    /**
     *
     * Adds a listener for the events regarding current user
     *
     * @param selfEventsListener An instance of [DyteSelfEventsListener]
     */
    @Suppress("unused")
    fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener)

    /**
     *
     * Removes a listener for the events regarding current user
     *
     * @param selfEventsListener An instance of [DyteSelfEventsListener]
     */
    @Suppress("unused")
    fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on room connection state
     *
     * @param meetingRoomEventsListener An instance of [DyteMeetingRoomEventsListener]
     */
    @Suppress("unused")
    fun addMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on room connection state
     *
     * @param meetingRoomEventsListener An instance of [DyteMeetingRoomEventsListener]
     */
    @Suppress("unused")
    fun removeMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Chat
     *
     * @param chatEventsListener An instance of [DyteChatEventsListener]
     */
    @Suppress("unused")
    fun addChatEventsListener(chatEventsListener: DyteChatEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Chat
     *
     * @param chatEventsListener An instance of [DyteChatEventsListener]
     */
    @Suppress("unused")
    fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Polls
     *
     * @param pollEventsListener An instance of [DytePollEventsListener]
     */
    @Suppress("unused")
    fun addPollEventsListener(pollEventsListener: DytePollEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Polls
     *
     * @param pollEventsListener An instance of [DytePollEventsListener]
     */
    @Suppress("unused")
    fun removePollEventsListener(pollEventsListener: DytePollEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Plugins
     *
     * @param pluginEventsListener An instance of [DytePluginEventsListener]
     */
    @Suppress("unused")
    fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Plugins
     *
     * @param pluginEventsListener An instance of [DytePluginEventsListener]
     */
    @Suppress("unused")
    fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on ChatChannel
     *
     * @param chatChannelEventsListener An instance of [DyteChatChannelEventsListener]
     */
    @Suppress("unused")
    fun addChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on ChatChannel
     *
     * @param chatChannelEventsListener An instance of [DyteChatChannelEventsListener]
     */
    @Suppress("unused")
    fun removeChatChannelEventsListener(chatChannelEventsListener: DyteChatChannelEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Data
     *
     * @param dataUpdateListener An instance of [DyteDataUpdateListener]
     */
    @Suppress("unused")
    fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Data
     *
     * @param dataUpdateListener An instance of [DyteDataUpdateListener]
     */
    @Suppress("unused")
    fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Recordings
     *
     * @param recordingEventsListener An instance of [DyteRecordingEventsListener]
     */
    @Suppress("unused")
    fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Recordings
     *
     * @param recordingEventsListener An instance of [DyteRecordingEventsListener]
     */
    @Suppress("unused")
    fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Stage
     *
     * @param stageEventsListener An instance of [DyteStageEventListener]
     */
    @Suppress("unused")
    fun addStageEventsListener(stageEventsListener: DyteStageEventListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Stage
     *
     * @param stageEventsListener An instance of [DyteStageEventListener]
     */
    @Suppress("unused")
    fun removeStageEventsListener(stageEventsListener: DyteStageEventListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Waitlist
     *
     * @param waitlistEventsListener An instance of [DyteWaitlistEventsListener]
     */
    @Suppress("unused")
    fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Waitlist
     *
     * @param waitlistEventsListener An instance of [DyteWaitlistEventsListener]
     */
    @Suppress("unused")
    fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)

    /**
     *
     * Adds a listener for receiving updates always
     * on Live Stream
     *
     * @param liveStreamEventsListener An instance of [DyteLiveStreamEventsListener]
     */
    @Suppress("unused")
    fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

    /**
     *
     * Removes a listener for receiving updates always
     * on Live Stream
     *
     * @param liveStreamEventsListener An instance of [DyteLiveStreamEventsListener]
     */
    @Suppress("unused")
    fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
}
