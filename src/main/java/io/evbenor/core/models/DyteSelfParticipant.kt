/*
 * Extends the joined participant with state and actions that belong to self alone. permissions
 * comes from the preset at construction and is replaced whole by updatePermissions. The other
 * reads go to SelfController or PermissionController on every access. Enabling and disabling audio
 * or video, and disabling the screen share, are launched as coroutines and return before the
 * change is done. Choosing a device, getting the preview and enabling the screen share call
 * SelfController directly.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.launch

/**
 * The local user. Media, device and screen-share actions go to SelfController; those that wait on
 * the SFU run on the participants' scope, and their outcome arrives through DyteSelfEventsListener.
 */
class DyteSelfParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String?,
    private val selfController: SelfController,
    participantInfo: ParticipantInfo,
    participantController: ParticipantController,
    metaController: IMetaController,
    hostController: IHostController,
    private val permissionController: PermissionController,
) : DyteJoinedMeetingParticipant(
    id, userId, name, picture, isHost, clientSpecificId, flags, presetName, participantController, hostController,
) {
    /**
     * Starts as the preset's permissions from participantInfo. Outside code can read it but cannot
     * set it.
     */
    var permissions: SelfPermissions = participantInfo.presetInfo.permissions
        private set

    /**
     * Swaps in the whole permission set at once; no single field is changed on its own.
     */
    internal fun updatePermissions(permissions: SelfPermissions) {
        this.permissions = permissions
    }

    /**
     * Stays NONE until code in the module records a waiting-room state.
     */
    internal var _waitListStatus: WaitListStatus = WaitListStatus.NONE
    val waitListStatus: WaitListStatus get() = _waitListStatus

    /**
     * Read from SelfController on every access, not cached here.
     */
    val roomJoined: Boolean get() = selfController._roomJoined

    /**
     * Follows the inherited _screenShareTrack: true from the moment a track is set until it is
     * cleared to null.
     */
    val screenshareEnabled: Boolean get() = _screenShareTrack != null

    /**
     * Asks PermissionController on every read, so the value changes if the user later grants or
     * revokes the camera.
     */
    val isCameraPermissionGranted: Boolean
        get() = permissionController.isPermissionGrated(PermissionType.CAMERA)

    val audioDevices: List<DyteAudioDevice> get() = selfController.audioDevices
    val selectedAudioDevice: DyteAudioDevice? get() = selfController.selectedAudioDevice
    val videoDevices: List<DyteVideoDevice> get() = selfController.videoDevices
    val selectedVideoDevice: DyteVideoDevice? get() = selfController.selectedVideoDevice

    /** A new view of self's own camera, such as the setup screen shows before joining. */
    fun getSelfPreview(): VideoView = selfController.selfPreview

    fun setAudioDevice(dyteAudioDevice: DyteAudioDevice) = selfController.setDevice(dyteAudioDevice)

    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) = selfController.setDevice(dyteVideoDevice)

    fun enableAudio() = onScope { selfController.enableAudio() }

    fun disableAudio() = onScope { selfController.disableAudio() }

    fun enableVideo() = onScope { selfController.enableVideo() }

    fun disableVideo() = onScope { selfController.disableVideo() }

    /**
     * Unlike the other media actions, this is not launched on the scope; it calls SelfController
     * directly on the caller's thread.
     */
    fun enableScreenshare() = selfController.enableScreenshare()

    fun disableScreenshare() = onScope { selfController.disableScreenshare() }

    /**
     * Launches action on the participant controller's scope and returns at once. Two calls made
     * one after the other each get their own coroutine, so the order in which they finish is up to
     * that scope.
     */
    private fun onScope(action: suspend () -> Unit) {
        participantController.scope.launch { action() }
    }
}
