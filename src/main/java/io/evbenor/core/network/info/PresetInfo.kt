package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.ParticipantPresetConfig
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

/**
 * Details about the dyte participant preset
 *
 * @property config The configuration of the preset [ParticipantPresetConfig]
 * @property name The name of the preset
 * @property waitingRoomType The type of waiting room [WaitingRoomType]
 * @property gridInfo The grid information [GridInfo]
 * @property permissions The permissions associated with the preset [SelfPermissions]
 * @property ui The UI token details [DyteDesignToken].
 * */
data class PresetInfo internal constructor(
    val config: ParticipantPresetConfig,
    val name: String,
    val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui: DyteDesignToken,
) {
    companion object {
        /**
         * Throws IllegalArgumentException when data or preset is null. The waiting room type is
         * mapped by name, so the V1 enum's constant names must match WaitingRoomType's, and
         * valueOf throws for any name with no match.
         */
        internal fun getPresetInfoFromV1(userPresetData: UserPresetDataWrapper): PresetInfo {
            return userPresetData.data?.preset?.let {
                // Permissions are built from the whole wrapper, not from the preset already
                // unwrapped here.
                val selfPermissions = SelfPermissions.getParticipantPermissionsFromV1(userPresetData)
                PresetInfo(
                    config = it.config,
                    name = it.presetName ?: "",
                    waitingRoomType = WaitingRoomType.valueOf(it.permissions?.waitingRoomType?.name ?: ""),
                    gridInfo = GridInfo(it.theme?.grid?.multi?.maxVideoCount ?: 6), // default to 6 videos when the theme sets none
                    permissions = selfPermissions,
                    ui = DyteDesignToken.getDesignTokenFromV1(userPresetData)
                )
            } ?: throw IllegalArgumentException("not enough data to build preset info from v1")
        }
        
        /**
         * The V2 waiting room type is a String parsed with valueOf, which throws
         * IllegalArgumentException for an unknown name. The grid size comes from
         * config.streamsConfig.mobile, not from a theme.
         */
        internal fun getPresetInfoFromV2(participantPreset: ParticipantPreset): PresetInfo {
            val selfPermissions = SelfPermissions.getParticipantPermissionsFromV2(participantPreset)
            return PresetInfo(
                participantPreset.config,
                participantPreset.name,
                WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                GridInfo(participantPreset.config.streamsConfig.mobile),
                selfPermissions,
                DyteDesignToken.getDesignTokenFromV2(participantPreset)
            )
        }
    }
}
