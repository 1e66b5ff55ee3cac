/*
 * Shows a dialog where the local participant previews their own video tile and picks camera and
 * audio devices. All views are looked up in onViewCreated, so everything else needs that step to
 * have run. The fragment then subscribes to the view model's audio and video LiveData, each of
 * which enables or blocks one device selector. Only after that does it call start to publish the
 * first states. Design tokens are then applied to every child view, and the self tile is bound to
 * the meeting from DyteUIKitBuilder.
 */
package dyte.io.uikit.screens.settings

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.states.AudioState
import dyte.io.uikit.states.VideoState
import dyte.io.uikit.token.DyteColorTokens
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.view.DyteDeviceSelector
import dyte.io.uikit.view.DyteImageButton
import dyte.io.uikit.view.participanttile.DyteParticipantTileView

import io.evbenor.core.DyteMobileClient

class DyteSettingsFragment : DialogFragment() {

    private lateinit var viewModel: DyteSettingsViewModel

    private lateinit var settingsContainer: ConstraintLayout
    private lateinit var ivClose: DyteImageButton
    private lateinit var cameraSpinnerContainer: DyteDeviceSelector
    private lateinit var speakerSpinnerContainer: DyteDeviceSelector

    private lateinit var selfParticipantTileView: DyteParticipantTileView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dyte_settings, container, false)
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModelProvider scoped to this fragment keeps one view model per fragment instance, so
        // it survives view recreation within that fragment.
        viewModel = ViewModelProvider(this)[DyteSettingsViewModel::class.java]

        settingsContainer = view.findViewById(R.id.containerSettings)
        settingsContainer.setBackgroundColor(tokens.colors.background.shade1000)

        ivClose = view.findViewById(R.id.ivClose)

        cameraSpinnerContainer = view.findViewById(R.id.clVideoSpinner)

        speakerSpinnerContainer = view.findViewById(R.id.clAudioSpinner)

        selfParticipantTileView = view.findViewById(R.id.dyteparticipanttileview_settings_screen)

        // A blocked state greys out the label and disables the camera selector; either enabled or
        // disabled video instead hands the selector the local user so it can list devices.
        viewModel.videoStateLiveData.observe(viewLifecycleOwner) { videoState ->
            when (videoState) {
                VideoState.VideoBlocked -> {
                    cameraSpinnerContainer.disableLabel()
                    cameraSpinnerContainer.isEnabled = false
                }
                is VideoState.VideoEnabled, VideoState.VideoDisabled -> {
                    cameraSpinnerContainer.activate(viewModel.getLocalUser())
                }
            }
        }

        viewModel.audioStateLiveData.observe(viewLifecycleOwner) { audioState ->
            when (audioState) {
                AudioState.AudioBlocked -> {
                    speakerSpinnerContainer.disableLabel()
                    speakerSpinnerContainer.isEnabled = false
                }
                is AudioState.AudioEnabled, AudioState.AudioDisabled -> {
                    speakerSpinnerContainer.activate(viewModel.getLocalUser())
                }
            }
        }

        ivClose.setOnClickListener {
            dismiss()
        }

        // Runs after both observers are attached, so the first states that start posts reach them
        // once the view lifecycle becomes active.
        viewModel.start()

        applyDesignTokens(tokens)
        // Takes the meeting straight from DyteUIKitBuilder rather than through the view model;
        // both resolve to the same builder call.
        activate(DyteUIKitBuilder.getMeeting())
    }

    private fun activate(meeting: DyteMobileClient) {
        selfParticipantTileView.activateForSelfPreview(meeting.localUser)
    }

    /**
     * Replaces the dismiss listener set in onViewCreated, so the close button then only runs
     * onClick and no longer closes the dialog. It reads ivClose, so calling it before
     * onViewCreated throws UninitializedPropertyAccessException.
     */
    fun setBottomSheetEnabled(
        onClick: () -> Unit
    ) {
        ivClose.setOnClickListener {
            onClick()
        }
    }

    private fun applyDesignTokens(designTokens: DyteDesignTokens) {
        selfParticipantTileView.applyDesignTokens(designTokens)

        cameraSpinnerContainer.applyDesignTokens(designTokens)

        speakerSpinnerContainer.applyDesignTokens(designTokens)

        ivClose.applyDesignTokens(designTokens)
        // These two tints use the imported tokens value rather than the designTokens parameter.
        ivClose.backgroundTintList = getCloseButtonBackgroundTintList(tokens.colors)
        ivClose.imageTintList =
            ColorStateList.valueOf(tokens.colors.text.onBackground.shade1000)
    }

    companion object {
        private fun getCloseButtonBackgroundTintList(colorTokens: DyteColorTokens): ColorStateList {
            // ColorStateList uses the first spec that matches. A pressed button gets shade1000 and
            // any other state falls through to the wildcard and gets shade900, so the wildcard has
            // to stay last.
            val states = arrayOf(intArrayOf(android.R.attr.state_pressed), StateSet.WILD_CARD)
            val colors =
                intArrayOf(colorTokens.background.shade1000, colorTokens.background.shade900)
            return ColorStateList(states, colors)
        }
    }
}
