/*
 * Shows a bottom sheet of meeting actions (participants, polls, settings, plugins, recording,
 * chat, mute all and screen share), with each row shown or hidden by the local user's permissions
 * and the meeting type. onViewCreated looks up the views, wires the click handlers and registers
 * up to six meeting listeners. Those listeners keep the recording label, the screen-share label
 * and limit indicator, and the unread dots current, and onDestroyView removes all of them.
 * Sub-sheets open through childFragmentManager, and when one is destroyed a lifecycle observer
 * re-reads its unread flag from DyteUIKitBuilder.dyteUIKit.
 */
package dyte.io.uikit.screens.meetingoptions

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.tokens
import dyte.io.uikit.screens.chat.DyteChatBottomSheet
import dyte.io.uikit.screens.participant.DyteParticipantsFragment
import dyte.io.uikit.screens.plugins.DytePluginsBottomSheet
import dyte.io.uikit.screens.polls.DytePollsBottomSheet
import dyte.io.uikit.screens.settings.DyteSettingsFragment
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.utils.Utils
import dyte.io.uikit.utils.ViewUtils

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType

/**
 * Bottom Sheet to provide user to see and access various options like chat , participants , polls , settings etc
 */
class DyteMeetingOptionBottomSheet : BottomSheetDialogFragment() {
    /**
     * All view fields are lateinit and assigned only in onViewCreated, so any refresh or listener
     * callback that runs before then throws UninitializedPropertyAccessException.
     */
    private lateinit var viewScreenShare: View
    private lateinit var tvScreenShare: TextView
    private lateinit var ivScreenShare: ImageView
    private lateinit var ivScreenShareLimitReached: ImageView
    private lateinit var viewParticipants: View
    private lateinit var viewNewParticipant: View
    private lateinit var viewPlugins: View
    private lateinit var viewNewPoll: View
    private lateinit var viewNewChat: View
    private lateinit var viewRecording: View
    private lateinit var tvRecording: TextView
    private lateinit var viewChat: View
    private lateinit var viewMuteAll: View
    private lateinit var viewSettings: View
    /**
     * The client is read from DyteUIKitBuilder on first access, at the latest in onViewCreated,
     * and is the same instance for the life of this fragment.
     */
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before super.onCreate, so the dialog built later uses
        // AppBottomSheetDialogTheme.
        setStyle(
            STYLE_NORMAL,
            R.style.AppBottomSheetDialogTheme
        )

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.meeting_option, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These listeners write to views of this view hierarchy, so they are detached here.
        meeting.removeRecordingEventsListener(recordingEventsListener)
        meeting.removeChatEventsListener(chatEventsListener)
        meeting.removeSelfEventsListener(selfEventsListener)
        meeting.removePollEventsListener(pollEventsListener)
        meeting.removeStageEventsListener(stageEventListener)
        meeting.removeParticipantEventsListener(participantEventsListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.rlMeetingOptions).apply {
            background = GradientDrawable().apply {
                setColor(tokens.colors.background.shade900)
                val radius = tokens.borderRadius.getRadius(
                    DyteBorderRadiusToken.BorderRadiusSize.TWO,
                    requireContext().resources.displayMetrics.density
                )
                // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
                // bottom-right, bottom-left, so only the two top corners are rounded.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0F, 0F, 0F, 0F)
            }
        }

        viewParticipants = view.findViewById(R.id.rlParticipant)
        viewNewParticipant = view.findViewById(R.id.newParticipant)
        // The new-waitlist dot is hidden as soon as the row is tapped. When the participants sheet
        // is destroyed, refreshParticipantsDot re-reads the flag, so the dot comes back if
        // waitlisted participants are still pending.
        viewParticipants.setOnClickListener {
            ViewUtils.gone(viewNewParticipant)
            DyteParticipantsFragment().also {
                it.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        refreshParticipantsDot()
                    }
                })
                // The tag is this sheet's class name, not the child's; the settings and plugins
                // sheets use the same tag.
                it.show(childFragmentManager, DyteMeetingOptionBottomSheet::class.java.simpleName)
            }
        }

        // Only livestreams change the participants row here; in every other meeting type it keeps
        // its visibility from the layout.
        if (meeting.meta.meetingType == DyteMeetingType.LIVESTREAM) {
            if (meeting.localUser.permissions.host.canAcceptRequests) {
                ViewUtils.visible(viewParticipants)
            } else {
                ViewUtils.gone(viewParticipants)
            }
        }

        val viewQueue = view.findViewById<RelativeLayout>(R.id.rlPoll)
        viewNewPoll = view.findViewById<View>(R.id.newPoll)
        // The poll row is hidden only when the user can neither create nor view polls; either
        // permission alone shows it. The click handler is attached only in the visible branch.
        if (!meeting.localUser.permissions.polls.canCreate && !meeting.localUser.permissions.polls.canView) {
            ViewUtils.gone(viewQueue)
        } else {
            ViewUtils.visible(viewQueue)
            viewQueue.setOnClickListener {
                ViewUtils.gone(viewNewPoll)
                DytePollsBottomSheet().also {
                    it.lifecycle.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            refreshPollsDot()
                        }
                    })
                    it.show(childFragmentManager, DytePollsBottomSheet::class.java.simpleName)
                }
            }
        }

        viewSettings = view.findViewById<View>(R.id.rlSettings)
        viewSettings.setOnClickListener {
            DyteSettingsFragment().show(childFragmentManager, DyteMeetingOptionBottomSheet::class.java.simpleName)
        }

        viewPlugins = view.findViewById(R.id.rlPlugins)
        if (meeting.localUser.permissions.plugins.canLaunch) {
            ViewUtils.visible(viewPlugins)
            viewPlugins.setOnClickListener {
                DytePluginsBottomSheet().show(childFragmentManager, DyteMeetingOptionBottomSheet::class.java.simpleName)
            }
        } else {
            ViewUtils.gone(viewPlugins)
        }

        // The recording label and its listener are set up only for users who can trigger
        // recording. refreshRecordingState runs before the listener is added, so the label is
        // correct before the first event arrives.
        viewRecording = view.findViewById(R.id.rlRecording)
        tvRecording = view.findViewById(R.id.tvRecording)

        if (meeting.localUser.permissions.host.canTriggerRecording) {
            ViewUtils.visible(viewRecording)
            refreshRecordingState()
            meeting.addRecordingEventsListener(recordingEventsListener)
        } else
            ViewUtils.gone(viewRecording)

        viewChat = view.findViewById(R.id.rlChat)
        viewNewChat = view.findViewById(R.id.newChat)
        viewChat.setOnClickListener {
            // Clears the unread-chat state before the chat opens. When the chat sheet is
            // destroyed, refreshChatDot reads isUnreadChatAvailable again.
            DyteUIKitBuilder.dyteUIKit.resetNewChat()
            DyteChatBottomSheet().also {
                it.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) {
                        refreshChatDot()
                    }
                })
                it.show(childFragmentManager, DyteMeetingOptionBottomSheet::class.java.simpleName)
            }
        }

        viewMuteAll = view.findViewById(R.id.rlMuteAll)

        if (meeting.localUser.permissions.host.canMuteAudio) {
            ViewUtils.visible(viewMuteAll)
            viewMuteAll.setOnClickListener {
                // Mutes every participant's audio and then closes this sheet in the same tap.
                meeting.participants.disableAllAudio()
                dismiss()
            }
        } else {
            ViewUtils.gone(viewMuteAll)
        }

        viewScreenShare = view.findViewById(R.id.rlScreenShare)
        tvScreenShare = view.findViewById(R.id.ssLable)
        ivScreenShare = view.findViewById(R.id.ivScreenShare)
        ivScreenShareLimitReached = view.findViewById(R.id.ivScreenShareLimitReached)
        // Must run after all four screen-share views are assigned, because it reads and updates
        // each of them.
        refreshScreenShareButton()
        // These five listeners are added whatever the permissions; the recording listener was
        // added above only when allowed.
        meeting.addChatEventsListener(chatEventsListener)
        meeting.addSelfEventsListener(selfEventsListener)
        meeting.addPollEventsListener(pollEventsListener)
        meeting.addStageEventsListener(stageEventListener)
        meeting.addParticipantEventsListener(participantEventsListener)
        // The dots are set from the current flags after registration, so the initial state matches
        // before any event arrives.
        refreshChatDot()
        refreshPollsDot()
        refreshParticipantsDot()
    }

    /**
     * Public so callers can re-sync the dot: it is visible when the builder's unread-chat flag is
     * true and gone otherwise.
     */
    fun refreshChatDot() {
        if (DyteUIKitBuilder.dyteUIKit.isUnreadChatAvailable)
            ViewUtils.visible(viewNewChat)
        else
            ViewUtils.gone(viewNewChat)
    }

    fun refreshParticipantsDot() {
        if (DyteUIKitBuilder.dyteUIKit.isNewWaitlistParticipantAvailable)
            ViewUtils.visible(viewNewParticipant)
        else
            ViewUtils.gone(viewNewParticipant)
    }

    fun refreshPollsDot() {
        if (DyteUIKitBuilder.dyteUIKit.isNewPollAvailable)
            ViewUtils.visible(viewNewPoll)
        else
            ViewUtils.gone(viewNewPoll)
    }

    private fun refreshRecordingState() {
        // Each branch rebinds the row's click listener, replacing the previous one. For example,
        // IDLE makes a tap call start(), and the later RECORDING event rebinds it to stop(). Any
        // other state leaves the earlier label and listener as they were.
        when (meeting.recording.recordingState) {
            DyteRecordingState.IDLE -> {
                tvRecording.text = "Start recording"
                viewRecording.setOnClickListener {
                    meeting.recording.start()
                }
            }

            DyteRecordingState.RECORDING -> {
                tvRecording.text = "Stop recording"
                viewRecording.setOnClickListener {
                    meeting.recording.stop()
                }
            }

            // PAUSED shares the "Stopping" label, and both states get an empty listener, so taps
            // do nothing until the next state change.
            DyteRecordingState.STOPPING, DyteRecordingState.PAUSED -> {
                tvRecording.text = "Stopping"
                viewRecording.setOnClickListener {}
            }

            DyteRecordingState.STARTING -> {
                tvRecording.text = "Starting"
                viewRecording.setOnClickListener {}
            }
            else -> {

            }
        }
    }

    /**
     * Decides visibility and binds the tap handler. A tap while sharing stops the share and keeps
     * the sheet open. Otherwise the number of active shares is compared with maxScreenShareCount,
     * which defaults to 1 when there is no userConfig. For example, with a maximum of 2 and one
     * active share, 1 < 2, so sharing starts and the sheet closes; with two active shares a "Limit
     * reached" toast is shown instead.
     */
    private fun refreshScreenShareButton() {
        val shouldShowScreenShareButton = shouldShowScreenShareButton()
        if (shouldShowScreenShareButton) {
            viewScreenShare.setOnClickListener {
                if (meeting.localUser.screenshareEnabled) {
                    meeting.localUser.disableScreenshare()
                    return@setOnClickListener
                }
                val userScreenShareCount = meeting.localUser.permissions.userConfig?.maxScreenShareCount ?: 1
                if (meeting.participants.screenShares.size < userScreenShareCount) {
                    meeting.localUser.enableScreenshare()
                    dismiss()
                } else {
                    Toast.makeText(requireContext(), "Limit reached", Toast.LENGTH_LONG).show()
                }
            }
            // The label, icon and limit state are refreshed before the row is made visible.
            refreshScreenShareState()
            ViewUtils.visible(viewScreenShare)
        } else {
            ViewUtils.gone(viewScreenShare)
        }
    }

    private fun refreshScreenShareState() {
        if (meeting.localUser.screenshareEnabled) {
            tvScreenShare.text = "Stop Screenshare"
            ivScreenShare.setImageResource(R.drawable.stop_screenshare)
        } else {
            // Elvis binds tighter than >, so this reads (maxScreenShareCount ?: 1) > active
            // shares. For example, with no userConfig and one share already active, 1 > 1 is
            // false, so the row dims to 0.4 and the warning-tinted limit icon appears.
            viewScreenShare.alpha =
                if (meeting.localUser.permissions.userConfig?.maxScreenShareCount
                        ?: 1 > meeting.participants.screenShares.size
                )
                    1f
                else
                    0.4f
            if (meeting.localUser.permissions.userConfig?.maxScreenShareCount
                    ?: 1 > meeting.participants.screenShares.size
            )
                ViewUtils.gone(ivScreenShareLimitReached)
            else {
                ivScreenShareLimitReached.imageTintList =
                    ColorStateList.valueOf(DyteUIKitBuilder.dyteUIKit.designTokens.colors.status.warning)
                ViewUtils.visible(ivScreenShareLimitReached)
            }
            tvScreenShare.text = "Start Screenshare"
            ivScreenShare.setImageResource(R.drawable.screenshare)
        }
    }

    /**
     * The when has no else branch, so it must cover every DyteMeetingType value. Group calls
     * depend on the screenshare media permission being ALLOWED. Webinars depend only on the user
     * being on stage, whatever that permission says.
     */
    private fun shouldShowScreenShareButton(): Boolean {
        val screenSharePermission = meeting.localUser.permissions.media.screenshare
        return when (meeting.meta.meetingType) {
            DyteMeetingType.GROUP_CALL -> {
                screenSharePermission == DyteMediaPermission.ALLOWED
            }

            DyteMeetingType.WEBINAR -> {
                meeting.localUser.stageStatus == StageStatus.ON_STAGE
            }

            DyteMeetingType.AUDIO_ROOM,
            DyteMeetingType.LIVESTREAM,
            DyteMeetingType.CHAT -> {
                false
            }
        }
    }

    private val recordingEventsListener = object : DyteRecordingEventsListener {
        override fun onMeetingRecordingStarted() {
            super.onMeetingRecordingStarted()
            // Returns early when the fragment is not attached, so refreshRecordingState and the
            // requireContext/requireView calls below never run against a detached fragment.
            if (!isAdded) return
            refreshRecordingState()
        }

        override fun onMeetingRecordingEnded() {
            super.onMeetingRecordingEnded()
            if (!isAdded) return
            refreshRecordingState()
        }

        override fun onMeetingRecordingStopError(e: Exception) {
            super.onMeetingRecordingStopError(e)
            if (!isAdded) return
            // Utils is brought into scope with with(Utils) so its showToast extension can be
            // called on the context. The label is then refreshed from the current recording state.
            with(Utils) { requireContext().showToast(requireView(), "Failed to stop recording, Please try again later") }
            refreshRecordingState()
        }
    }

    private val pollEventsListener = object : DytePollEventsListener {
        override fun onNewPoll(poll: DytePollMessage) {
            super.onNewPoll(poll)
            // Any new poll shows the dot directly, without reading isNewPollAvailable; the flag is
            // read again only through refreshPollsDot.
            ViewUtils.visible(viewNewPoll)
        }
    }

    private val chatEventsListener = object : DyteChatEventsListener {
        // Only delegates to the interface default; a single new message does not touch the dot
        // here.
        override fun onNewChatMessage(message: DyteChatMessage) {
            super.onNewChatMessage(message)
        }

        override fun onChatUpdates(messages: List<DyteChatMessage>) {
            super.onChatUpdates(messages)
            // Any chat update shows the unread dot; it is cleared again through resetNewChat and
            // refreshChatDot.
            ViewUtils.visible(viewNewChat)
        }

        override fun onMessageRateLimitReset() {
            super.onMessageRateLimitReset()
        }
    }

    private val stageEventListener = object : DyteStageEventListener {
        override fun onStageStatusUpdated(stageStatus: StageStatus) {
            super.onStageStatusUpdated(stageStatus)
            // A stage change can flip the visibility of the webinar button, so the whole button is
            // re-evaluated, including its tap handler, not just its label.
            refreshScreenShareButton()
        }
    }

    private val participantEventsListener = object : DyteParticipantEventsListener {
        override fun onScreenSharesUpdated() {
            super.onScreenSharesUpdated()
            // A change in the number of active shares moves the limit comparison, so only the
            // alpha, the warning icon and the label are refreshed; visibility stays as it was.
            refreshScreenShareState()
        }
    }

    private val selfEventsListener = object : DyteSelfEventsListener {
        // The user's own share starting or stopping swaps the label and icon between the Start and
        // Stop forms.
        override fun onScreenShareStarted() {
            super.onScreenShareStarted()
            refreshScreenShareState()
        }

        override fun onScreenShareStopped() {
            super.onScreenShareStopped()
            refreshScreenShareState()
        }
    }
}
