/*
 * Self callbacks, every one with an empty default body, so an implementer overrides only what it
 * needs.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.SelfPermissions

/** The local user's media, devices, permissions, stage and waitlist status, and removal. */
interface DyteSelfEventsListener : EventListener {
    fun onAudioUpdate(isEnabled: Boolean) {}

    fun onVideoUpdate(isEnabled: Boolean) {}

    /** Follows every other self event, with self as it now stands. */
    fun onUpdate(participant: DyteSelfParticipant) {}

    fun onMeetingRoomJoinedWithoutCameraPermission() {}

    fun onMeetingRoomJoinedWithoutMicPermission() {}

    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}

    /**
     * payload is a Map<String, Any>, so its values must be cast; type may be null.
     */
    fun onRoomMessage(type: String?, payload: Map<String, Any>) {}

    fun onPermissionsUpdated(permissions: SelfPermissions) {}

    fun onRemovedFromMeeting() {}

    fun onVideoDeviceChanged(currentSelectedDevice: DyteVideoDevice) {}

    fun onAudioDevicesUpdated() {}

    fun onProximityChanged(isNear: Boolean) {}

    /**
     * Gets StageStatus, the same enum ViewerFilter compares against ON_STAGE.
     */
    fun onStageStatusUpdated(stageStatus: StageStatus) {}

    fun onScreenShareStarted() {}

    fun onScreenShareStopped() {}

    /**
     * Overloaded by the reason variant below; the two are separate methods, so overriding one does
     * not catch calls to the other.
     */
    fun onScreenShareStartFailed() {}

    fun onScreenShareStartFailed(reason: String?) {}
}
