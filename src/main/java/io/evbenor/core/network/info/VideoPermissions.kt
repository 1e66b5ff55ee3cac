/*
 * Describes whether and how a participant may publish video: the permission, a quality label and a
 * frame rate. It can be flattened to a map and has two factories. The v1 factory reads the
 * preset's produce section with defaults, while the v2 factory reads only the permission.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * @property permission Tells if user have permissions to publish video
 * @property quality Max quality of video which can be published by user
 */
data class VideoPermissions(
    val permission: DyteMediaPermission,
    val quality: String,
    val frameRate: Int
) {
    /**
     * The permission is stored as its enum constant name, so ALLOWED becomes the string "ALLOWED".
     */
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["permission"] = permission.name
        map["quality"] = quality
        map["frameRate"] = frameRate
        return map
    }

    companion object {
        @Throws(IllegalArgumentException::class)
        internal fun getVideoPermissionsFromV1(
            userPresetData: UserPresetDataWrapper,
        ): VideoPermissions {
            return if (userPresetData.data == null ||
                userPresetData.data?.preset == null ||
                userPresetData.data?.preset?.permissions == null
            ) {
                throw IllegalArgumentException("not sufficient data to build video permissions from v1 api")
            } else {
                // Only an explicit `true` grants publishing. A null produce or video section, or a
                // null or false allow flag, all give NOT_ALLOWED.
                val videoPermission = if (
                    userPresetData.data!!.preset!!.permissions!!.produce?.video?.allow == true
                ) {
                    DyteMediaPermission.ALLOWED
                } else {
                    DyteMediaPermission.NOT_ALLOWED
                }

                // When any link in the chain is null, defaults apply: "720p" and 30 frames per
                // second.
                val videoQuality = userPresetData.data?.preset?.permissions?.produce?.video?.quality ?: "720p"
                val frameRate = userPresetData.data?.preset?.permissions?.produce?.video?.frameRate ?: 30

                VideoPermissions(
                    videoPermission,
                    videoQuality,
                    frameRate,
                )
            }
        }

        internal fun getVideoPermissionsFromV2(
            participantPreset: ParticipantPreset
        ): VideoPermissions {
            // `valueOf` needs `canProduce` to match a constant name exactly, or it throws
            // `IllegalArgumentException`. Quality and frame rate are fixed at "720p" and 30
            // whatever the preset holds.
            return VideoPermissions(
                permission = DyteMediaPermission.valueOf(participantPreset.permissions.media.video.canProduce),
                "720p",
                30
            )
        }
    }
}
