/*
 * The init block wires each button to the meeting and registers self and stage listeners. Every
 * callback of those listeners only calls refresh, which redraws all five buttons from the
 * meeting's current state and keeps no copy of its own. So a change in audio, video, permissions
 * or stage status updates visibility and labels together. Both fragments that create this bar call
 * release from onDestroyView.
 */
package dyte.io.uikit.screens.groupcall

import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import dyte.io.uikit.R
import dyte.io.uikit.screens.meetingoptions.DyteMeetingOptionBottomSheet
import dyte.io.uikit.utils.ViewUtils
import dyte.io.uikit.view.DyteLeaveMeetingView
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.SelfPermissions

/**
 * The meeting screens' bar (layout dyte_meeting_control_bar): the mic and camera toggles, shown
 * where self may publish them; the stage button, where the meeting has a stage, which asks for
 * the stage, withdraws the request, joins once granted or leaves; the options sheet; and leave,
 * which asks DyteLeaveMeetingView. Before joining ([inSetup]) it has only the two toggles.
 * [release] drops its listeners when the screen's view goes.
 */
internal class DyteMeetingControlBar(
    private val fragment: Fragment,
    bar: View,
    private val meeting: DyteMobileClient,
    private val inSetup: Boolean = false
) {
    private val micButton: Button = bar.findViewById(R.id.btnBarMic)
    private val cameraButton: Button = bar.findViewById(R.id.btnBarCamera)
    private val stageButton: Button = bar.findViewById(R.id.btnBarStage)
    private val moreButton: View = bar.findViewById(R.id.btnBarMore)
    private val leaveButton: View = bar.findViewById(R.id.btnBarLeave)

    /**
     * Both listeners are kept in fields so release can remove the same instances.
     */
    private val selfEventsListener = object : DyteSelfEventsListener {
        override fun onAudioUpdate(isEnabled: Boolean) = refresh()
        override fun onVideoUpdate(isEnabled: Boolean) = refresh()
        override fun onPermissionsUpdated(permissions: SelfPermissions) = refresh()
    }

    private val stageEventListener = object : DyteStageEventListener {
        override fun onStageStatusUpdated(stageStatus: StageStatus) = refresh()
    }

    init {
        val self = meeting.localUser
        // A click reads the current state and asks for the opposite. The label changes only when
        // the resulting audio or video event calls refresh, not on the click itself.
        micButton.setOnClickListener { if (self.audioEnabled) self.disableAudio() else self.enableAudio() }
        cameraButton.setOnClickListener { if (self.videoEnabled) self.disableVideo() else self.enableVideo() }
        stageButton.setOnClickListener {
            when (meeting.stage.stageStatus) {
                // A rejected request is handled like being off stage, so the user can ask again.
                StageStatus.OFF_STAGE, StageStatus.REJECTED_TO_JOIN_STAGE -> meeting.stage.requestAccess()
                StageStatus.REQUESTED_TO_JOIN_STAGE -> meeting.stage.cancelRequestAccess()
                StageStatus.ACCEPTED_TO_JOIN_STAGE -> meeting.stage.join()
                StageStatus.ON_STAGE -> meeting.stage.leave()
            }
        }
        moreButton.setOnClickListener {
            // The sheet is shown through the screen fragment's child manager, under the sheet
            // class's simple name as its tag.
            DyteMeetingOptionBottomSheet().show(fragment.childFragmentManager, DyteMeetingOptionBottomSheet::class.java.simpleName)
        }
        leaveButton.setOnClickListener { DyteLeaveMeetingView(fragment.requireActivity(), meeting).show() }
        meeting.addSelfEventsListener(selfEventsListener)
        meeting.addStageEventsListener(stageEventListener)
        // Runs once so the buttons match the meeting before any event arrives.
        refresh()
    }

    fun refresh() {
        val self = meeting.localUser
        val stageStatus = meeting.stage.stageStatus
        show(micButton, self.permissions.canPublishAudio(stageStatus))
        // Example: in an AUDIO_ROOM the camera stays hidden even when self may publish video.
        show(cameraButton, self.permissions.canPublishVideo(stageStatus) && meeting.meta.meetingType != DyteMeetingType.AUDIO_ROOM)
        // With inSetup true, the stage, options and leave buttons are hidden and only the mic and
        // camera follow permissions.
        show(stageButton, !inSetup && self.permissions.miscellaneous.stageEnabled)
        show(moreButton, !inSetup)
        show(leaveButton, !inSetup)
        micButton.text = if (self.audioEnabled) "Mic on" else "Mic off"
        cameraButton.text = if (self.videoEnabled) "Camera on" else "Camera off"
        stageButton.text = when (stageStatus) {
            StageStatus.OFF_STAGE, StageStatus.REJECTED_TO_JOIN_STAGE -> "Join stage"
            StageStatus.REQUESTED_TO_JOIN_STAGE -> "Cancel request"
            StageStatus.ACCEPTED_TO_JOIN_STAGE -> "Go on stage"
            StageStatus.ON_STAGE -> "Leave stage"
        }
    }

    /**
     * Without this call, both listeners stay registered with the meeting and keep updating buttons
     * whose view is gone.
     */
    fun release() {
        meeting.removeSelfEventsListener(selfEventsListener)
        meeting.removeStageEventsListener(stageEventListener)
    }

    private fun show(view: View, shown: Boolean) {
        if (shown) ViewUtils.visible(view) else ViewUtils.gone(view)
    }
}
