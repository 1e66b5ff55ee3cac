/*
 * Shows a form for creating polls and, below it, every poll of the meeting. Each poll is a header
 * row followed by one indented row per option, all built with addActionRow. The form only exists
 * when the local user may create polls. Every poll update clears and rebuilds the whole list.
 * Votes and counts come from each poll's own data, with the local user's userId compared against
 * the poll's voted list.
 */
package dyte.io.uikit.screens.polls

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.participant.addActionRow
import dyte.io.uikit.utils.ViewUtils
import dyte.io.uikit.view.DyteCheckBox
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.listeners.DytePollEventsListener

/**
 * The polls sheet: a form that creates a poll (for those who may create one), and each poll with
 * its options. An option is voted with a tap, once a poll; the votes show unless the poll hides
 * them until the user has voted. Opening it clears the options sheet's polls dot.
 */
class DytePollsBottomSheet : BottomSheetDialogFragment() {
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    private lateinit var pollsList: LinearLayout

    private val pollEventsListener = object : DytePollEventsListener {
        override fun onPollUpdates(pollItems: List<DytePollMessage>) = refresh()
    }

    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_dyte_polls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pollsList = view.findViewById(R.id.llPolls)
        // Opening the sheet marks new polls as seen.
        DyteUIKitBuilder.dyteUIKit.isNewPollAvailable = false

        // Read once when the view is created. A later permission change does not show or hide the
        // form while the sheet is open.
        if (meeting.localUser.permissions.polls.canCreate) {
            val question = view.findViewById<EditText>(R.id.etPollQuestion)
            val options = view.findViewById<EditText>(R.id.etPollOptions)
            val anonymous = view.findViewById<DyteCheckBox>(R.id.cbPollAnonymous)
            val hideVotes = view.findViewById<DyteCheckBox>(R.id.cbPollHideVotes)
            view.findViewById<View>(R.id.btnCreatePoll).setOnClickListener {
                // One option per line, trimmed, with blank lines dropped. For example "Yes\n\n No
                // " gives ["Yes", "No"].
                val optionTexts = options.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // A blank question or no options left does nothing, and the typed text stays in
                // place.
                if (question.text.isBlank() || optionTexts.isEmpty()) return@setOnClickListener
                meeting.polls.create(question.text.toString().trim(), optionTexts, anonymous.isChecked, hideVotes.isChecked)
                // The fields are cleared only after create is called. The two checkboxes keep
                // their state for the next poll.
                question.text.clear()
                options.text.clear()
            }
        } else {
            ViewUtils.gone(view.findViewById(R.id.llCreatePoll))
        }

        refresh()
        meeting.addPollEventsListener(pollEventsListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        meeting.removePollEventsListener(pollEventsListener)
    }

    /**
     * Rebuilds everything from meeting.polls.polls. Header rows carry no action, and option rows
     * are indented by two spaces.
     */
    private fun refresh() {
        pollsList.removeAllViews()
        val canVote = meeting.localUser.permissions.polls.canVote
        meeting.polls.polls.forEach { poll ->
            addActionRow(pollsList, "${poll.question} (by ${poll.createdBy})")
            // A poll counts as voted when the local user's userId is in its voted list. This
            // decides both what is shown and whether Vote is offered.
            val voted = meeting.localUser.userId in poll.voted
            poll.options.forEach { option ->
                val title = if (poll.hideVotes && !voted) option.text else "${option.text}: ${option.count}"
                // Vote shows on every option of a poll until the user's id appears in voted, and
                // only if the user may vote.
                val vote = if (canVote && !voted) "Vote" to { meeting.polls.vote(poll, option) } else null
                addActionRow(pollsList, "  $title", vote)
            }
        }
    }
}
