/*
 * Builds the screen shown before joining. A participant tile plays the local user's self preview,
 * the name is shown, and a DyteMeetingControlBar in setup mode handles the mic and camera. The
 * join button calls joinRoom once and stays disabled. The control bar is created with the view and
 * released in onDestroyView.
 */
package dyte.io.uikit.screens.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.groupcall.DyteMeetingControlBar
import dyte.io.uikit.tokens
import dyte.io.uikit.view.participanttile.DyteParticipantTileView
import io.evbenor.core.DyteMobileClient

/**
 * The screen before the room: the self preview, the name, the mic and camera toggles, and a join
 * button that joins the room. The meeting screen moves on once the join completes.
 */
class DyteSetupFragment : Fragment() {
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    /**
     * Nullable because it only exists between onViewCreated and onDestroyView.
     */
    private var controlBar: DyteMeetingControlBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dyte_setup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<DyteParticipantTileView>(R.id.setupSelfPreview).also {
            // Tokens are applied before activation, so the tile is styled before the preview
            // appears.
            it.applyDesignTokens(tokens)
            it.activateForSelfPreview(meeting.localUser)
        }
        view.findViewById<TextView>(R.id.tvSetupName).text = meeting.localUser.name
        // inSetup = true puts the shared control bar in its setup mode.
        controlBar = DyteMeetingControlBar(this, view.findViewById(R.id.setupControlBar), meeting, inSetup = true)
        view.findViewById<View>(R.id.btnSetupJoin).setOnClickListener {
            // Disabled before joining so a second tap cannot call joinRoom again. Nothing here
            // enables it again.
            it.isEnabled = false
            meeting.joinRoom()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the bar's hold on the meeting when the view goes.
        controlBar?.release()
    }
}
