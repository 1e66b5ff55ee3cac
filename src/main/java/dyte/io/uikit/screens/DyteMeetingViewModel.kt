/*
 * Holds the meeting screen state for a meeting client and turns the client's callbacks into
 * observable values. start() registers one listener object per event group, and only on the first
 * call, while the state is still None, starts the client's init. Room, waitlist and stage
 * callbacks move stateLiveData between the DyteMeetingState values. Chat, participant, waitlist,
 * poll and stage callbacks emit toast texts through emitNotification. The shared
 * userIsInMeetingRoom flag gates those toasts and the join handlers, and onCleared removes every
 * listener.
 */
package dyte.io.uikit.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dyte.io.uikit.DyteUIKit
import dyte.io.uikit.DyteUIKitBuilder

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteMessageType
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.SelfPermissions

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class DyteMeetingViewModel : ViewModel() {
  /**
   * Every handler below writes the current state here through setValue, which LiveData allows only
   * on the main thread. The None value set in init tells start() that the client has not yet been
   * initialised.
   */
  val stateLiveData = MutableLiveData<DyteMeetingState>()
  /**
   * Becomes true only at the end of onMeetingRoomJoinCompleted. Leaving, ending, removal, join
   * failure, reconnection failure and the WAITING status clear it, which silences toasts and lets
   * the next join completion map the state again.
   */
  private var userIsInMeetingRoom = false
  /**
   * A MutableSharedFlow built with no arguments has no replay and no buffer, so a toast emitted
   * while nothing is collecting is dropped rather than kept for a later collector.
   */
  val meetingNotificationLiveData = MutableSharedFlow<String>()

  init {
    stateLiveData.value = DyteMeetingState.None
  }

  /**
   * Does nothing until the user is in the room. Otherwise it emits in viewModelScope because emit
   * suspends until the collectors take the value.
   */
  private fun emitNotification(notification: String) {
    if (userIsInMeetingRoom) {
      viewModelScope.launch {
        meetingNotificationLiveData.emit(notification)
      }
    }
  }

  /**
   * Resolved on first access, which is the removeListeners call at the start of start(). From then
   * on meeting reuses the client this kit returned.
   */
  val uiKit: DyteUIKit by lazy { DyteUIKitBuilder.getDyteUIKit() }

  val meeting: DyteMobileClient by lazy { uiKit.getMeeting() }

  /**
   * Listens to the room lifecycle. Its bodies read _meetingRoomProcessing, which is declared
   * further down, only when a callback runs, and that can happen only after start() has registered
   * this object.
   */
  private val dyteMeetingEventsListener = object : DyteMeetingRoomEventsListener {
    override fun onMeetingInitStarted() {
      super.onMeetingInitStarted()
      stateLiveData.value = DyteMeetingState.Loading
    }

    override fun onMeetingInitCompleted() {
      super.onMeetingInitCompleted()
      // Reports the kit's name and version to the client before the state moves to Setup.
      meeting.setUiKitInfo("android-ui-kit", "1.20.1")
      stateLiveData.value = DyteMeetingState.Setup
    }

    override fun onMeetingInitFailed(exception: Exception) {
      super.onMeetingInitFailed(exception)
      // Uses the exception's localized message when there is one and a fixed text otherwise, and
      // keeps the exception for observers.
      stateLiveData.value = DyteMeetingState.Error(
        exception.localizedMessage ?: "Something went wrong, Please try again later",
        exception
      )
    }

    override fun onMeetingRoomJoinStarted() {
      super.onMeetingRoomJoinStarted()
      // A join-started event that arrives while already in the room leaves the current screen
      // state in place instead of showing Loading again.
      if (userIsInMeetingRoom) return
      stateLiveData.value = DyteMeetingState.Loading
    }

    override fun onMeetingRoomJoinCompleted() {
      super.onMeetingRoomJoinCompleted()
      println("DyteMobileClient | DyteMeetingViewModel onMeetingRoomJoinCompleted ${meeting.meta.meetingType}")
      // Same guard as join-started: a repeated completion does not remap the state. The flag is
      // set at the end of this method even for a meeting type that falls into the empty else
      // branch.
      if (userIsInMeetingRoom) return
      when (meeting.meta.meetingType) {
        DyteMeetingType.GROUP_CALL -> {
          stateLiveData.value = DyteMeetingState.GroupCall
        }

        DyteMeetingType.WEBINAR -> {
          stateLiveData.value = DyteMeetingState.Webinar
        }

        DyteMeetingType.AUDIO_ROOM -> {
          stateLiveData.value = DyteMeetingState.AudioRoom
        }

        DyteMeetingType.CHAT -> throw NotImplementedError()
        DyteMeetingType.LIVESTREAM -> {
          // A livestream user who is already on the stage at join time gets the GroupCall state.
          // Everyone else gets the LiveStream state.
          if (meeting.stage.stageStatus == StageStatus.ON_STAGE) {
            stateLiveData.value = DyteMeetingState.GroupCall
          } else {
            stateLiveData.value = DyteMeetingState.LiveStream
          }
        }
        else -> {}
      }
      userIsInMeetingRoom = true
    }

    override fun onMeetingRoomJoinFailed(exception: Exception) {
      super.onMeetingRoomJoinFailed(exception)
      userIsInMeetingRoom = false
      stateLiveData.value = DyteMeetingState.Error(
        exception.localizedMessage ?: "Something went wrong, Please try again later",
        exception
      )
    }

    override fun onMeetingRoomLeaveStarted() {
      super.onMeetingRoomLeaveStarted()
    }

    override fun onMeetingRoomLeaveCompleted() {
      super.onMeetingRoomLeaveCompleted()
      userIsInMeetingRoom = false
      stateLiveData.value = DyteMeetingState.Left
    }

    override fun onMeetingEnded() {
      super.onMeetingEnded()
      stateLiveData.value = DyteMeetingState.Ended
      userIsInMeetingRoom = false
    }

    // Lives inside the listener object so that a run of reconnecting callbacks raises the toast
    // and the processing flag only once.
    private var reconnectingToMeetingRoom = false

    override fun onReconnectingToMeetingRoom() {
      super.onReconnectingToMeetingRoom()
      // Example: two reconnecting callbacks in a row while in the room give one "Connection lost"
      // toast, because the second call sees the flag already set.
      if (userIsInMeetingRoom && !reconnectingToMeetingRoom) {
        emitNotification("Connection lost. Trying to reconnect...")
        _meetingRoomProcessing.value = true
        reconnectingToMeetingRoom = true
      }
    }

    override fun onReconnectedToMeetingRoom() {
      super.onReconnectedToMeetingRoom()
      // The flag is cleared even when the user has left the room, so a later connection loss can
      // notify again.
      reconnectingToMeetingRoom = false
      if (!userIsInMeetingRoom) return
      emitNotification("Connection restored")
      _meetingRoomProcessing.value = false
    }

    override fun onMeetingRoomReconnectionFailed() {
      super.onMeetingRoomReconnectionFailed()
      reconnectingToMeetingRoom = false
      // Reconnection failure changes the state only for a user who was in the room. It turns the
      // spinner off and moves to Error with a fixed message.
      if (userIsInMeetingRoom) {
        _meetingRoomProcessing.value = false
        userIsInMeetingRoom = false
        stateLiveData.value = DyteMeetingState.Error(
          "Reconnection failed, Please try again later",
          Exception("Reconnection failed, Please try again later.")
        )
      }
    }
  }

  /**
   * Chat toasts are built only when the chat notification config asks for them.
   */
  private val chatEventsListener = object : DyteChatEventsListener {
    override fun onNewChatMessage(message: DyteChatMessage) {
      super.onNewChatMessage(message)
      if (!DyteUIKitBuilder.getDyteUIKit().config.notificationsConfig.chatNotificationConfig.showToast) return
      // This when is used as an expression, so it must cover every message type. A new type needs
      // a branch here. TEXT messages are cast to DyteTextMessage to read their text.
      val notification = when (message.type) {
        DyteMessageType.TEXT -> "${message.displayName}: ${(message as DyteTextMessage).message}"
        DyteMessageType.IMAGE -> "${message.displayName}: Shared new image"
        DyteMessageType.FILE -> "${message.displayName}: Shared new file"
      }
      emitNotification(notification)
    }
  }

  /**
   * Only the waitlist status and removal callbacks change state here. The other overrides just
   * call the interface defaults.
   */
  private val dyteLocalUserEventsListener = object : DyteSelfEventsListener {
    override fun onAudioUpdate(isEnabled: Boolean) {
      super.onAudioUpdate(isEnabled)
    }

    override fun onVideoUpdate(isEnabled: Boolean) {
      super.onVideoUpdate(isEnabled)
    }

    override fun onScreenShareStarted() {
      super.onScreenShareStarted()
    }

    override fun onScreenShareStopped() {
      super.onScreenShareStopped()
    }

    override fun onScreenShareStartFailed(reason: String?) {
      super.onScreenShareStartFailed(reason)
    }

    override fun onRoomMessage(type: String?, payload: Map<String, Any>) {
      super.onRoomMessage(type, payload)
    }

    override fun onUpdate(participant: DyteSelfParticipant) {
      super.onUpdate(participant)
    }

    override fun onAudioDevicesUpdated() {
      super.onAudioDevicesUpdated()
    }

    override fun onVideoDeviceChanged(currentSelectedDevice: DyteVideoDevice) {
      super.onVideoDeviceChanged(currentSelectedDevice)
    }

    override fun onProximityChanged(isNear: Boolean) {
      super.onProximityChanged(isNear)
    }

    override fun onPermissionsUpdated(permissions: SelfPermissions) {
      super.onPermissionsUpdated(permissions)
    }

    @Deprecated("Please use DyteStageEventListener.onStageStatusUpdated()")
    override fun onStageStatusUpdated(stageStatus: StageStatus) {
      super.onStageStatusUpdated(stageStatus)
    }

    override fun onMeetingRoomJoinedWithoutMicPermission() {
      super.onMeetingRoomJoinedWithoutMicPermission()
    }

    override fun onMeetingRoomJoinedWithoutCameraPermission() {
      super.onMeetingRoomJoinedWithoutCameraPermission()
    }

    override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {
      super.onWaitListStatusUpdate(waitListStatus)
      when (waitListStatus) {
        // An admitted or non-waitlisted user goes back to LiveStream in a livestream and to
        // Loading otherwise, and waits for the join callbacks to pick the final state.
        WaitListStatus.NONE, WaitListStatus.ACCEPTED -> {
          when (meeting.meta.meetingType) {
            DyteMeetingType.LIVESTREAM -> {
              stateLiveData.value = DyteMeetingState.LiveStream
            }
            else -> stateLiveData.value = DyteMeetingState.Loading
          }
        }
        // Clearing the flag lets the next onMeetingRoomJoinCompleted set the screen state again,
        // and it silences toasts while waiting.
        WaitListStatus.WAITING -> {
          if (userIsInMeetingRoom) {
            userIsInMeetingRoom = false
          }
          stateLiveData.value = DyteMeetingState.WaitingRoom
        }
        // REJECTED is a terminal screen. Other statuses fall into the empty else branch and leave
        // the state as it is.
        WaitListStatus.REJECTED -> stateLiveData.value = DyteMeetingState.WaitingRoomEntryRejected
        else -> {}
      }
    }

    // Sets Removed before clearing the flag. Any later join-completed event will therefore remap
    // the state.
    override fun onRemovedFromMeeting() {
      super.onRemovedFromMeeting()
      stateLiveData.value = DyteMeetingState.Removed
      userIsInMeetingRoom = false
    }
  }

  /**
   * Join and leave toasts each depend on their own config switch, and the local user's own entry
   * or exit is skipped by comparing ids.
   */
  private val dyteParticipantEventsListener = object : DyteParticipantEventsListener {
    override fun onAllParticipantsUpdated(participants: MutableList<DyteParticipant>) {
      super.onAllParticipantsUpdated(participants)
    }

    override fun onUpdate(participants: DyteRoomParticipants) {
      super.onUpdate(participants)
    }

    override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {
      super.onParticipantJoin(participant)
      if (DyteUIKitBuilder.getDyteUIKit().config.notificationsConfig.participantJoinConfig.showToast && participant.id != meeting.localUser.id) {
        emitNotification("${participant.name} just joined")
      }
    }

    override fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) {
      super.onParticipantLeave(participant)
      if (DyteUIKitBuilder.getDyteUIKit().config.notificationsConfig.participantLeaveConfig.showToast && participant.id != meeting.localUser.id) {
        emitNotification("${participant.name} left")
      }
    }

    override fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) {
      super.onActiveParticipantsChanged(active)
    }

    override fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) {
      super.onActiveSpeakerChanged(participant)
    }

    override fun onNoActiveSpeaker() {
      super.onNoActiveSpeaker()
    }

    override fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) {
      super.onScreenShareStarted(participant)
    }

    override fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) {
      super.onScreenShareEnded(participant)
    }

    override fun onScreenSharesUpdated() {
      super.onScreenSharesUpdated()
    }

    override fun onAudioUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) {
      super.onAudioUpdate(isEnabled, participant)
    }

    override fun onVideoUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) {
      super.onVideoUpdate(isEnabled, participant)
    }

    override fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) {
      super.onParticipantPinned(participant)
    }

    override fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) {
      super.onParticipantUnpinned(participant)
    }
  }

  private val dyteWaitlistEventsListener = object : DyteWaitlistEventsListener {
    override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) {
      super.onWaitListParticipantJoined(participant)
      // Unlike the chat, participant and poll toasts, this one checks no notification config. It
      // still appears only while in the room.
      emitNotification("${participant.name} is requesting to join the meeting")
    }

    override fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) {
      super.onWaitListParticipantClosed(participant)
    }

    override fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) {
      super.onWaitListParticipantAccepted(participant)
    }

    override fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) {
      super.onWaitListParticipantRejected(participant)
    }
  }

  /**
   * A poll toast needs the poll notification switch and, through emitNotification, an in-room
   * user.
   */
  private val dytePollEventsListener = object : DytePollEventsListener {
    override fun onNewPoll(poll: DytePollMessage) {
      super.onNewPoll(poll)
      if (!DyteUIKitBuilder.getDyteUIKit().config.notificationsConfig.pollNotificationConfig.showToast) return
      emitNotification("New poll created by ${poll.createdBy}")
    }
  }

  /**
   * Holds the stage listener that the current start() call created. removeListeners needs this
   * reference because that object is rebuilt on every call.
   */
  private var stageEventListener: DyteStageEventListener? = null

  /**
   * True while a reconnection is in progress. The room listener writes it, and callers see only
   * the read-only meetingRoomProcessing view.
   */
  private val _meetingRoomProcessing = MutableLiveData<Boolean>()
  val meetingRoomProcessing: LiveData<Boolean> = _meetingRoomProcessing

  /**
   * Detaches every listener so the client stops calling into a cleared ViewModel.
   */
  override fun onCleared() {
    super.onCleared()
    removeListeners()
  }

  fun start() {
    // Removing first makes repeated calls safe. The fixed listener objects are not added twice,
    // and the previous stage listener is dropped before a new one is added.
    removeListeners()

    meeting.addMeetingRoomEventsListener(dyteMeetingEventsListener)
    meeting.addSelfEventsListener(dyteLocalUserEventsListener)
    meeting.addParticipantEventsListener(dyteParticipantEventsListener)
    meeting.addChatEventsListener(chatEventsListener)
    meeting.addWaitlistEventsListener(dyteWaitlistEventsListener)
    meeting.addPollEventsListener(dytePollEventsListener)

    // This listener is a new anonymous object on every call. It is kept in stageEventListener so
    // removeListeners can remove it.
    meeting.addStageEventsListener(object : DyteStageEventListener {
      // Mirrors the user's own stage status into selfStageLiveData and, for livestreams, switches
      // between the GroupCall and LiveStream states. The inequality checks avoid re-posting a
      // state that is already current.
      override fun onStageStatusUpdated(stageStatus: StageStatus) {
        super.onStageStatusUpdated(stageStatus)
        when (stageStatus) {
          StageStatus.ON_STAGE -> {
            selfStageLiveData.value = false
            // On the stage a livestream shows the interactive group-call layout, as at join.
            if (meeting.meta.meetingType == DyteMeetingType.LIVESTREAM && stateLiveData.value != DyteMeetingState.GroupCall) {
              stateLiveData.value = DyteMeetingState.GroupCall
            }
          }
          StageStatus.OFF_STAGE, StageStatus.REQUESTED_TO_JOIN_STAGE, StageStatus.REJECTED_TO_JOIN_STAGE -> {
            // Any settled status other than an accepted stage request clears selfStageLiveData.
            // Off the stage, a livestream also returns the screen to the viewer layout.
            selfStageLiveData.value = false
            if (meeting.meta.meetingType == DyteMeetingType.LIVESTREAM && stateLiveData.value != DyteMeetingState.LiveStream) {
              stateLiveData.value = DyteMeetingState.LiveStream
            }
          }
          StageStatus.ACCEPTED_TO_JOIN_STAGE -> {
            // selfStageLiveData is true only from an accepted request until the next status. In a
            // meeting that is not a livestream, acceptance leaves it unchanged.
            if (meeting.meta.meetingType == DyteMeetingType.LIVESTREAM) selfStageLiveData.value = true
          }
        }
      }

      override fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) {
        super.onPresentRequestAdded(participant)
        // Stage requests from other participants produce a toast whenever the user is in the room.
        // No config switch is checked.
        emitNotification("${participant.name} has requested to join stage")
      }

      override fun onAddedToStage() {
        super.onAddedToStage()
      }

      override fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) {
        super.onPresentRequestRejected(participant)
      }

      override fun onRemovedFromStage() {
        super.onRemovedFromStage()
      }

      @Suppress("DEPRECATION")
      override fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) {
        super.onPresentRequestAccepted(participant)
      }

      override fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) {
        super.onParticipantStartedPresenting(participant)
      }

      override fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) {
        super.onParticipantStoppedPresenting(participant)
      }

      override fun onParticipantRemovedFromStage(participant: DyteJoinedMeetingParticipant) {
        super.onParticipantRemovedFromStage(participant)
      }

      override fun onPresentRequestReceived() {
        super.onPresentRequestReceived()
      }

      override fun onPresentRequestClosed(participant: DyteJoinedMeetingParticipant) {
        super.onPresentRequestClosed(participant)
      }

      override fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) {
        super.onPresentRequestWithdrawn(participant)
      }

      override fun onStageRequestsUpdated(requests: List<DyteJoinedMeetingParticipant>) {
        super.onStageRequestsUpdated(requests)
      }
    }.also { stageEventListener = it })

    // Init starts only on the first start(). A later call, once the state has moved past None,
    // only re-attaches the listeners.
    if (stateLiveData.value == DyteMeetingState.None) {
      // The first form of meeting info takes precedence. The V2 form is tried only when it is
      // null. When both are null, init is never called and the state stays None.
      val meetingInfo = uiKit.getMeetingInfo()
      if (meetingInfo != null) {
        uiKit.getMeeting().init(meetingInfo)
        return
      }
      uiKit.getMeetingInfoV2()?.let {
        uiKit.getMeeting().init(it)
      }
    }
  }

  private fun removeListeners() {
    meeting.removeMeetingRoomEventsListener(dyteMeetingEventsListener)
    meeting.removeSelfEventsListener(dyteLocalUserEventsListener)
    meeting.removeParticipantEventsListener(dyteParticipantEventsListener)
    meeting.removeChatEventsListener(chatEventsListener)
    meeting.removeWaitlistEventsListener(dyteWaitlistEventsListener)
    meeting.removePollEventsListener(dytePollEventsListener)
    // The stage listener is removed only when one was stored, and the field is then cleared so the
    // next start() stores a fresh one.
    stageEventListener?.let { meeting.removeStageEventsListener(it) }
    stageEventListener = null
  }

  /**
   * Has no initial value, so observers get nothing until the first stage status update writes it.
   */
  val selfStageLiveData = MutableLiveData<Boolean>()

  /**
   * The singleton objects can be compared by identity, as the stage listener does. Each Error is a
   * new instance that carries its message and the cause.
   */
  sealed class DyteMeetingState {
    object Setup : DyteMeetingState()
    object Loading : DyteMeetingState()
    object Webinar : DyteMeetingState()
    object LiveStream : DyteMeetingState()
    object GroupCall : DyteMeetingState()
    object AudioRoom : DyteMeetingState()
    object None : DyteMeetingState()
    object Left : DyteMeetingState()
    object Removed : DyteMeetingState()
    object Ended : DyteMeetingState()
    object WaitingRoom : DyteMeetingState()
    object WaitingRoomEntryRejected : DyteMeetingState()
    class Error(val errorMessage: String, val exception: Exception) : DyteMeetingState()
  }
}
