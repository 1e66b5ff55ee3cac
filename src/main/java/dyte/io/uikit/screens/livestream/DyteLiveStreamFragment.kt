/*
 * Keeps the state text in step with the stream. onViewCreated builds the control bar, writes the
 * state once and then registers a listener that re-reads meeting.liveStream on every update.
 * onDestroyView removes that listener and releases the bar.
 */
package dyte.io.uikit.screens.livestream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.groupcall.DyteMeetingControlBar
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteLivestreamData
import io.evbenor.core.listeners.DyteLiveStreamEventsListener

/**
 * A livestream viewer's screen: the meeting's title, the stream's state (with its URL while it
 * runs), and the bar that asks for the stage, opens the options sheet and leaves.
 */
class DyteLiveStreamFragment : Fragment() {
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    private lateinit var stateTextView: TextView
    private var controlBar: DyteMeetingControlBar? = null

    /**
     * Held in a field so onDestroyView can remove the same instance.
     */
    private val liveStreamEventsListener = object : DyteLiveStreamEventsListener {
        override fun onLiveStreamStateUpdate(data: DyteLivestreamData) = refreshState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dyte_live_stream, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvLiveStreamTitle).text = meeting.meta.meetingTitle
        stateTextView = view.findViewById(R.id.tvLiveStreamState)
        controlBar = DyteMeetingControlBar(this, view.findViewById(R.id.liveStreamControlBar), meeting)
        // Writes the state before the listener is added, so the text is set even if no update ever
        // arrives.
        refreshState()
        meeting.addLiveStreamEventsListener(liveStreamEventsListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        meeting.removeLiveStreamEventsListener(liveStreamEventsListener)
        // Removes the bar's self and stage listeners along with this screen's own listener.
        controlBar?.release()
    }

    private fun refreshState() {
        val url = meeting.liveStream.liveStreamUrl
        // Shows the state's enum name in lower case. The URL goes on a second line only while
        // liveStreamUrl is non-null; otherwise the text is one line.
        stateTextView.text = "Livestream: ${meeting.liveStream.state.name.lowercase()}" + if (url != null) "\n$url" else ""
    }
}
