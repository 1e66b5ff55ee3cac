package io.evbenor.core.network.info

import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * Who joins, as the auth token names them, and the preset that sets what they may do.
 */
data class ParticipantInfo internal constructor(
    val id: String,
    val name: String,
    val picture: String?,
    val clientSpecificId: String?,
    val organizationId: String,
    val presetInfo: PresetInfo,
) {
    companion object {
        /** v1 sends the user and the preset in two replies. */
        internal fun getParticipantInfoFromV1(data: UserDataWrapperV1, userPresetDataWrapper: UserPresetDataWrapper): ParticipantInfo =
            ParticipantInfo(
                data.user.id,
                data.user.name,
                data.user.picture,
                data.user.clientSpecificId,
                data.user.organizationId ?: "",
                PresetInfo.getPresetInfoFromV1(userPresetDataWrapper),
            )

        /** Throws when a successful reply carries no data. */
        internal fun getParticipantInfoFromV2(data: UserDataWrapper): ParticipantInfo {
            val details = data.data ?: throw IllegalArgumentException("participant details carry no data")
            return ParticipantInfo(
                details.participant.id,
                details.participant.name,
                details.participant.picture,
                details.participant.clientSpecificId,
                details.participant.organizationId ?: "",
                PresetInfo.getPresetInfoFromV2(details.preset),
            )
        }
    }
}
