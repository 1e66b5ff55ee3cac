package dyte.io.uikit.screens.groupcall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.tokens
import dyte.io.uikit.view.DyteClockView
import dyte.io.uikit.view.DyteRecordingIndicator
import dyte.io.uikit.view.dytegrid.DyteGridViewV2
import io.evbenor.core.DyteMobileClient

/**
 * The in-meeting screen of a group call or an audio room: the meeting's title, the recording mark
 * and the clock over the participant grid, and the bar that opens the options sheet and leaves.
 */
open class DyteGroupCallFragment : Fragment() {
    protected val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    private var controlBar: DyteMeetingControlBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dyte_group_call, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvMeetingTitle).text = meeting.meta.meetingTitle
        view.findViewById<DyteRecordingIndicator>(R.id.recordingIndicator).activate(meeting)
        view.findViewById<DyteClockView>(R.id.clockView).activate(meeting)
        view.findViewById<DyteGridViewV2>(R.id.dyteGridView).also {
            it.applyDesignTokens(tokens)
            it.activate(meeting)
        }
        controlBar = DyteMeetingControlBar(this, view.findViewById(R.id.meetingControlBar), meeting)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        controlBar?.release()
    }
}
