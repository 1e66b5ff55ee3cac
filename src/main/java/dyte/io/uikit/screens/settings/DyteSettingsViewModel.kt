/*
 * Holds the settings screen's audio and video states as LiveData for the fragment to observe.
 * start derives both states from the local user of the meeting.
 */
package dyte.io.uikit.screens.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.states.AudioState
import dyte.io.uikit.states.VideoState

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteSelfParticipant

class DyteSettingsViewModel : ViewModel() {

    val audioStateLiveData = MutableLiveData<AudioState>()
    val videoStateLiveData = MutableLiveData<VideoState>()

    /**
     * Resolved on first access, so the builder's meeting must exist by then.
     */
    private val meeting: DyteMobileClient by lazy {
        DyteUIKitBuilder.getMeeting()
    }

    fun getLocalUser(): DyteSelfParticipant {
        return meeting.localUser
    }

    fun start() {
        audioStateLiveData.value = AudioState.AudioEnabled(meeting.localUser.selectedAudioDevice)
        // Video is enabled only when camera permission is granted, video is turned on, and either
        // publishing is allowed or the user is on stage. For example, permission granted, on
        // stage, no publish right and video on gives VideoEnabled. Every other combination gives
        // VideoBlocked.
        videoStateLiveData.value = if (meeting.localUser.isCameraPermissionGranted && (meeting.localUser.permissions.media.canPublishVideo || meeting.localUser.stageStatus == StageStatus.ON_STAGE) && meeting.localUser.videoEnabled) {
            VideoState.VideoEnabled(meeting.localUser.selectedVideoDevice)
        } else {
            VideoState.VideoBlocked
        }

    }
}
