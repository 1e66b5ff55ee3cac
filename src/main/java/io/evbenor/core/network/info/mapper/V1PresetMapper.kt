/*
 * Derives miscellaneous participant permissions from a v1 preset permission model. Three private
 * helpers each rate one media kind (video, audio, screenshare) as ALLOWED, CAN_REQUEST or
 * NOT_ALLOWED. getMiscellaneousPermissions folds those ratings into one binder and copies nullable
 * flags with false as the default. It marks stage for webinar or livestream view types, and
 * recorder type is fixed to NONE on this path.
 */
package io.evbenor.core.network.info.mapper

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.RecorderType
import io.evbenor.core.network.models.UserPresetPermissionsModel

internal class V1PresetMapper(private val v1PresetPermissions: UserPresetPermissionsModel) {

    fun getMiscellaneousPermissions(): MiscellaneousPermissions {

        // Exact, case-sensitive match; a null or any other viewType gives false.
        val hasStage =
            v1PresetPermissions.viewType == "WEBINAR" ||
                    v1PresetPermissions.viewType == "LIVESTREAM"

        val videoPermissions = getVideoPermission(v1PresetPermissions)
        val audioPermission = getAudioPermission(v1PresetPermissions)
        val screenSharePermission = getScreenSharePermission(v1PresetPermissions)

        // The most permissive of the three media permissions wins
        val mediaPermissionBinder = when {
            // Example: video CAN_REQUEST, audio ALLOWED, screenshare NOT_ALLOWED gives ALLOWED.
            videoPermissions == DyteMediaPermission.ALLOWED
                    || audioPermission == DyteMediaPermission.ALLOWED
                    || screenSharePermission == DyteMediaPermission.ALLOWED -> {
                DyteMediaPermission.ALLOWED
            }
            // Because every helper checks the same requestProduce flag first, requestProduce ==
            // true makes all three CAN_REQUEST, so the binder is CAN_REQUEST even when produce
            // flags would allow media.
            videoPermissions == DyteMediaPermission.CAN_REQUEST
                    || audioPermission == DyteMediaPermission.CAN_REQUEST
                    || screenSharePermission == DyteMediaPermission.CAN_REQUEST -> {
                DyteMediaPermission.CAN_REQUEST
            }
            else -> {
                DyteMediaPermission.NOT_ALLOWED
            }
        }

        // Each nullable v1 flag is treated as false when absent.
        return MiscellaneousPermissions(
            canEditDisplayName = v1PresetPermissions.canEditDisplayName ?: false,
            groupCallHidden = v1PresetPermissions.hiddenParticipant ?: false,
            isRecorder = v1PresetPermissions.isRecorder ?: false,
            recorderType = RecorderType.NONE,
            canSpotlight = v1PresetPermissions.canSpotLight ?: false,
            stageOrBroadCast = hasStage,
            mediaPermissionBinder = mediaPermissionBinder
        )
    }

    private fun getVideoPermission(
        presetPermissions: UserPresetPermissionsModel
    ): DyteMediaPermission {
        return when {
            // requestProduce wins over the produce flag, so a preset that both allows video and
            // sets requestProduce yields CAN_REQUEST.
            presetPermissions.requestProduce == true ->
                DyteMediaPermission.CAN_REQUEST
            presetPermissions.produce?.video?.allow == true ->
                DyteMediaPermission.ALLOWED

            else ->
                DyteMediaPermission.NOT_ALLOWED
        }
    }

    private fun getAudioPermission(
        presetPermissions: UserPresetPermissionsModel
    ): DyteMediaPermission {
        return when {
            presetPermissions.requestProduce == true ->
                DyteMediaPermission.CAN_REQUEST
            // Audio is compared as a plain Boolean, whereas video and screenshare read a nested
            // allow field.
            presetPermissions.produce?.audio == true ->
                DyteMediaPermission.ALLOWED

            else ->
                DyteMediaPermission.NOT_ALLOWED
        }
    }

    private fun getScreenSharePermission(
        presetPermissions: UserPresetPermissionsModel
    ): DyteMediaPermission {
        return when {
            // Same precedence as video: a request flag outranks an explicit screenshare allow.
            presetPermissions.requestProduce == true ->
                DyteMediaPermission.CAN_REQUEST
            presetPermissions.produce?.screenshare?.allow == true ->
                DyteMediaPermission.ALLOWED

            else ->
                DyteMediaPermission.NOT_ALLOWED
        }
    }

}
