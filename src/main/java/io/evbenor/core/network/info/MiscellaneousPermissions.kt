/*
 * Holds a participant's non-media preset flags. They are built by the V1 or V2 preset mapper,
 * depending on which API gave the preset, and can be flattened into a map keyed by strings.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.mapper.V1PresetMapper
import io.evbenor.core.network.info.mapper.V2PresetMapper
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetPermissionsModel

/**
 * The preset's other permissions. The mappers build it with the names canSpotlight,
 * stageOrBroadCast and mediaPermissionBinder; it is read as canSpotLight, stageEnabled and
 * stageAccess.
 */
class MiscellaneousPermissions internal constructor(
    val canEditDisplayName: Boolean,
    val groupCallHidden: Boolean,
    val isRecorder: Boolean,
    val recorderType: RecorderType,
    canSpotlight: Boolean,
    stageOrBroadCast: Boolean,
    mediaPermissionBinder: DyteMediaPermission,
) {
    /**
     * Copied once at construction; the constructor parameters are not kept under their own names.
     */
    val canSpotLight: Boolean = canSpotlight
    val stageEnabled: Boolean = stageOrBroadCast
    val stageAccess: DyteMediaPermission = mediaPermissionBinder

    /**
     * Builds a new map on each call. Most keys match the property names, except groupCallHidden,
     * which is written as hiddenParticipant, and canSpotLight, which is written as canSpotlight.
     * Enums are written as their names, so a stageAccess of ALLOWED becomes "ALLOWED".
     */
    fun toMap(): Map<String, Any> = hashMapOf(
        "canEditDisplayName" to canEditDisplayName,
        "hiddenParticipant" to groupCallHidden,
        "isRecorder" to isRecorder,
        "recorderType" to recorderType.name,
        "canSpotlight" to canSpotLight,
        "stageEnabled" to stageEnabled,
        "stageAccess" to stageAccess.name,
    )

    companion object {
        // Used with the v1 API, which gives only a permissions model.
        internal fun createFromV1(permissions: UserPresetPermissionsModel): MiscellaneousPermissions =
            V1PresetMapper(permissions).getMiscellaneousPermissions()

        // Used with the v2 API, which gives the whole participant preset.
        internal fun createFromV2(participantPreset: ParticipantPreset): MiscellaneousPermissions =
            V2PresetMapper(participantPreset).getMiscellaneousPermissions()
    }
}
