/*
 * Wraps the single livestream permission and exports it under the key "canLivestream", whose
 * casing differs from the property name.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class LiveStreamPermissions(val canLiveStream: Boolean) {
    fun toMap(): Map<String, Any> {
        return hashMapOf("canLivestream" to canLiveStream)
    }

    companion object {
        internal fun getLiveStreamPermissionsFromV2(participantPreset: ParticipantPreset): LiveStreamPermissions {
            return LiveStreamPermissions(participantPreset.permissions.canLiveStream)
        }

        // v1 presets have no livestream permission
        internal fun getLiveStreamPermissionsFromV1(userPresetData: UserPresetDataWrapper): LiveStreamPermissions {
            return LiveStreamPermissions(false)
        }
    }
}
