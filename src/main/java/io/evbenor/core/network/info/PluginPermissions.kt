package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * @property canClose Whether the participant can close a plugin
 * @property canLaunch Whether the participant can launch a plugin
 */
data class PluginPermissions internal constructor(
    val canClose: Boolean,
    val canLaunch: Boolean,
) {
    fun toMap(): Map<String, Any> = hashMapOf("canClose" to canClose, "canLaunch" to canLaunch)

    companion object {
        /** Throws when data, preset or permissions is null; a missing plugins block denies both. */
        internal fun getPluginPermissionsFromV1(userPresetData: UserPresetDataWrapper): PluginPermissions {
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build plugin permissions from v1 api")
            return PluginPermissions(permissions.plugins?.canClose ?: false, permissions.plugins?.canStart ?: false)
        }

        internal fun getPluginPermissionsFromV2(participantPreset: ParticipantPreset): PluginPermissions =
            PluginPermissions(participantPreset.permissions.plugins.canClose, participantPreset.permissions.plugins.canStart)
    }
}
