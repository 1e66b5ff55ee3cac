/*
 * Shows the people around the meeting as rows of the shared list sheet, in three groups: the
 * waitlist, then the stage requests, then everyone who has joined. Each group is built with
 * addActionRow. Any waitlist, join, leave or stage-request event runs refresh, which clears the
 * sheet and rebuilds every row from the meeting's current lists. The three listeners are added
 * after the first build in onViewCreated and removed in onDestroyView, so no event reaches a
 * destroyed view.
 */
package dyte.io.uikit.screens.participant

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * The participants sheet: those waiting to get in, whom a host admits or rejects; those asking for
 * the stage, whom a host grants or denies; and everyone in the meeting. Opening it clears the
 * options sheet's waitlist dot.
 */
class DyteParticipantsFragment : BottomSheetDialogFragment() {
    /**
     * Read from DyteUIKitBuilder on first use and kept for this fragment's lifetime.
     */
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    /**
     * Set in onViewCreated before the first refresh, and listeners only exist after that, so
     * refresh never finds it unset.
     */
    private lateinit var rows: LinearLayout

    /**
     * Joining, acceptance, rejection and closing all change the waitlist, so each one rebuilds the
     * whole sheet.
     */
    private val waitlistEventsListener = object : DyteWaitlistEventsListener {
        override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) = refresh()
        override fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) = refresh()
        override fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) = refresh()
        override fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) = refresh()
    }

    /**
     * Join and leave change the bottom group, which lists everyone who has joined.
     */
    private val participantEventsListener = object : DyteParticipantEventsListener {
        override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) = refresh()
        override fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) = refresh()
    }

    private val stageEventListener = object : DyteStageEventListener {
        override fun onStageRequestsUpdated(requests: List<DyteJoinedMeetingParticipant>) = refresh()
    }

    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_dyte_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout is shared with the plugins sheet, so the title is set here.
        view.findViewById<TextView>(R.id.tvSheetTitle).setText(R.string.dyte_participants)
        rows = view.findViewById(R.id.llSheetRows)
        // Opening the sheet counts as having seen the waitlist, so the flag is cleared even when
        // the local user may not admit anyone.
        DyteUIKitBuilder.dyteUIKit.isNewWaitlistParticipantAvailable = false
        // Builds the rows once before any listener can fire, so the sheet is not empty until the
        // first event.
        refresh()
        meeting.addWaitlistEventsListener(waitlistEventsListener)
        meeting.addParticipantEventsListener(participantEventsListener)
        meeting.addStageEventsListener(stageEventListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        meeting.removeWaitlistEventsListener(waitlistEventsListener)
        meeting.removeParticipantEventsListener(participantEventsListener)
        meeting.removeStageEventsListener(stageEventListener)
    }

    /**
     * Nothing is diffed. Every call drops all rows and adds one row per waiting person, per stage
     * request and per joined participant.
     */
    private fun refresh() {
        rows.removeAllViews()
        // Permissions are read again on each refresh, so a change in them shows at the next event.
        val host = meeting.localUser.permissions.host
        // Without this permission the waitlist is not shown at all, not even without buttons.
        if (host.canAcceptRequests) {
            meeting.participants.waitlisted.forEach { waiting ->
                addActionRow(
                    rows, "${waiting.name} (waiting)",
                    "Admit" to { waiting.acceptWaitListedRequest() },
                    "Reject" to { waiting.rejectWaitListedRequest() }
                )
            }
        }
        if (host.canAcceptStageRequests) {
            // Grant and deny go through the stage by the asker's id, not through the participant
            // object.
            meeting.stage.accessRequests.forEach { asking ->
                addActionRow(
                    rows, "${asking.name} (asks to join the stage)",
                    "Grant" to { meeting.stage.grantAccess(asking.id) },
                    "Deny" to { meeting.stage.denyAccess(asking.id) }
                )
            }
        }
        // Joined rows get no actions. The row whose id matches the local user's id gets its name
        // followed by " (you)".
        meeting.participants.joined.forEach { participant ->
            addActionRow(rows, if (participant.id == meeting.localUser.id) "${participant.name} (you)" else participant.name)
        }
    }
}
