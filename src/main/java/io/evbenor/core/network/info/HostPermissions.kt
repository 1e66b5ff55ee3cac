/*
 * Holds what a host may do to other participants, built from a v1 or a v2 preset and exported as a
 * string-keyed map. Both builders fill the constructor by position, so their arguments must follow
 * the property order: kick, mute audio, mute video, pin, recording, waiting requests, stage
 * requests.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class HostPermissions(
    val canKickParticipant: Boolean,
    val canMuteAudio: Boolean,
    val canMuteVideo: Boolean,
    val canPinParticipant: Boolean,
    val canTriggerRecording: Boolean,
    val canAcceptRequests: Boolean,
    val canAcceptStageRequests: Boolean
) {

    /**
     * Keys repeat the property names. The result is a HashMap, so its iteration order is
     * unspecified and values are read by key.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canMuteAudio" to canMuteAudio,
            "canMuteVideo" to canMuteVideo,
            "canKickParticipant" to canKickParticipant,
            "canPinParticipant" to canPinParticipant,
            "canTriggerRecording" to canTriggerRecording,
            "canAcceptRequests" to canAcceptRequests,
            "canAcceptStageRequests" to canAcceptStageRequests
        )
    }

    companion object {
        internal fun getHostPermissionsFromV1(userPresetData: UserPresetDataWrapper): HostPermissions {
            // If data, preset or permissions is null, this is null and the
            // IllegalArgumentException below is thrown. If permissions is present but a flag is
            // null, that flag falls back to false.
            val permission = userPresetData.data?.preset?.permissions
            permission?.let {
                return HostPermissions(
                    it.kickParticipant ?: false,
                    it.canDisableParticipantAudio ?: false,
                    it.canDisableParticipantVideo ?: false,
                    it.pinParticipant ?: false,
                    it.canRecord ?: false,
                    it.acceptWaitingRequests ?: false,
                    it.acceptPresentRequests ?: false
                )
            } ?: throw IllegalArgumentException("not sufficient data to build host permissions from v1 api")
        }

        /**
         * The v2 flags are used as-is. Muting maps from disableParticipantAudio and
         * disableParticipantVideo, and stage requests map from canAcceptProductionRequests.
         */
        internal fun getHostPermissionsFromV2(participantPreset: ParticipantPreset): HostPermissions {
            return HostPermissions(
                participantPreset.permissions.kickParticipant,
                participantPreset.permissions.disableParticipantAudio,
                participantPreset.permissions.disableParticipantVideo,
                participantPreset.permissions.pinParticipant,
                participantPreset.permissions.canRecord,
                participantPreset.permissions.acceptWaitingRequests,
                participantPreset.permissions.canAcceptProductionRequests
            )
        }
    }
}
