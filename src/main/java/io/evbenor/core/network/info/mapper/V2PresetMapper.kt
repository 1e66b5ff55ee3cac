/*
 * Derives miscellaneous participant permissions from a v2 participant preset. Stage is on when the
 * explicit flag is set or the view type is webinar or livestream. The media binder prefers a
 * parsable stageAccess string and otherwise combines the per-media canProduce strings, with the
 * most permissive winning. Unparsable enum strings degrade quietly: media values become
 * NOT_ALLOWED, recorder type becomes NONE, and stageAccess becomes null so the fallback applies.
 */
package io.evbenor.core.network.info.mapper

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.RecorderType
import io.evbenor.core.network.models.ParticipantMediaPreset
import io.evbenor.core.network.models.ParticipantPreset

internal class V2PresetMapper(
    private val v2Preset: ParticipantPreset
) {

    fun getMiscellaneousPermissions(): MiscellaneousPermissions {

        // stageEnabled is compared with true, so a null value counts as false.
        val hasStage =
            v2Preset.permissions.stageEnabled == true ||
                    v2Preset.config.viewType == "WEBINAR" ||
                    v2Preset.config.viewType == "LIVESTREAM"

        // A null stageAccess skips parsing and goes straight to the media fallback.
        val stageAccessMediaPermission = if (v2Preset.permissions.stageAccess != null) {
            getStageAccessFromString(v2Preset.permissions.stageAccess)
        } else null

        // Falls back to the media permissions when no valid stage access is set
        val mediaPermissionBinder = stageAccessMediaPermission ?:
        evaluateStageAccessUsingMediaPermissions(v2Preset.permissions.media)

        // canEditDisplayName and hiddenParticipant are copied directly, while isRecorder and
        // canSpotlight default to false when null.
        return MiscellaneousPermissions(
            canEditDisplayName = v2Preset.permissions.canEditDisplayName,
            groupCallHidden = v2Preset.permissions.hiddenParticipant,
            isRecorder = v2Preset.permissions.isRecorder ?: false,
            recorderType = getRecorderType(v2Preset.permissions.recorderType),
            canSpotlight = v2Preset.permissions.canSpotlight ?: false,
            stageOrBroadCast = hasStage,
            mediaPermissionBinder = mediaPermissionBinder
        )
    }

    private fun evaluateStageAccessUsingMediaPermissions(
        mediaPermissions: ParticipantMediaPreset
    ): DyteMediaPermission {
        val videoProduceFromV2 = mediaPermissions.video.canProduce.let {
            getDyteMediaPermission(it)
        }
        val audioProduceFromV2 = mediaPermissions.audio.canProduce.let {
            getDyteMediaPermission(it)
        }
        val screenShareProduceFromV2 = mediaPermissions.screenshare.canProduce.let {
            getDyteMediaPermission(it)
        }

        // Example: video "CAN_REQUEST", audio "ALLOWED", screenshare "unknown" become CAN_REQUEST,
        // ALLOWED, NOT_ALLOWED, which gives ALLOWED.
        return when {
            videoProduceFromV2 == DyteMediaPermission.ALLOWED ||
                    audioProduceFromV2 == DyteMediaPermission.ALLOWED ||
                    screenShareProduceFromV2 == DyteMediaPermission.ALLOWED -> {
                DyteMediaPermission.ALLOWED
            }
            videoProduceFromV2 == DyteMediaPermission.CAN_REQUEST ||
                    audioProduceFromV2 == DyteMediaPermission.CAN_REQUEST ||
                    screenShareProduceFromV2 == DyteMediaPermission.CAN_REQUEST -> {
                DyteMediaPermission.CAN_REQUEST
            }
            else -> {
                DyteMediaPermission.NOT_ALLOWED
            }
        }
    }

    /**
     * valueOf is case-sensitive, so a value such as lowercase "allowed" is caught and treated as
     * NOT_ALLOWED.
     */
    private fun getDyteMediaPermission(mediaPermissionString: String): DyteMediaPermission {
        return try {
            DyteMediaPermission.valueOf(mediaPermissionString)
        } catch (e: Exception) {
            DyteMediaPermission.NOT_ALLOWED
        }
    }

    /**
     * Blank or unknown strings return null rather than NOT_ALLOWED, so the caller falls back to
     * media permissions instead of denying.
     */
    private fun getStageAccessFromString(stageAccessString: String): DyteMediaPermission? {
        return when {
            stageAccessString.isBlank() -> {
                null
            }
            else -> {
                try {
                    DyteMediaPermission.valueOf(stageAccessString)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Unknown recorder type strings map to NONE, the same value the v1 path always uses.
     */
    private fun getRecorderType(recorderTypeString: String): RecorderType {
        return try {
            RecorderType.valueOf(recorderTypeString)
        } catch (e: Exception) {
            RecorderType.NONE
        }
    }

}
