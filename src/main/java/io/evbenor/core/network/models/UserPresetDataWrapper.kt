package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The v1 user preset (POST /v1/userpreset). Every level may be missing; the info builders decide
 * which gaps fail.
 */
@Serializable
data class UserPresetDataWrapper(val data: UserPresetData? = null) {
    @Serializable
    data class UserPresetData(val preset: UserPreset? = null)

    @Serializable
    data class UserPreset(
        val presetName: String? = null,
        val config: ParticipantPresetConfig,
        val permissions: UserPresetPermissionsModel? = null,
        val theme: Theme? = null,
    )

    @Serializable
    data class Theme(val grid: Grid? = null) {
        @Serializable
        data class Grid(val multi: Multi? = null)

        @Serializable
        data class Multi(val maxVideoCount: Int? = null)
    }
}
