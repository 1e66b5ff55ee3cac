/*
 * Describes which media a participant may publish (video, audio and screenshare), built from a v1
 * or a v2 preset. Video rules are delegated to VideoPermissions. The two publish flags are derived
 * once from the stored permissions when an instance is constructed.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class MediaPermissions(
    val video: VideoPermissions,
    val audioPermission: DyteMediaPermission,
    val screenshare: DyteMediaPermission
) {

    /**
     * Initializers rerun in every constructor call, copy() included, so these flags always match
     * video and audioPermission.
     */
    val canPublishVideo: Boolean = video.permission == DyteMediaPermission.ALLOWED
    val canPublishAudio: Boolean = audioPermission == DyteMediaPermission.ALLOWED

    /**
     * Audio and screenshare are exported as enum names, while video nests its own map.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "audio" to audioPermission.name,
            "video" to video.toMap(),
            "screenshare" to screenshare.name
        )
    }

    companion object {
        internal fun getMediaPermissionsFromV1(userPresetData: UserPresetDataWrapper): MediaPermissions {
            val permissions = userPresetData.data?.preset?.permissions ?: throw IllegalArgumentException("not sufficient data to build media permissions from v1 api")

            // A missing produce block or flag counts as false. For example, produce.audio = null
            // gives NOT_ALLOWED, so v1 yields only ALLOWED or NOT_ALLOWED.
            val audio = permissions.produce?.audio ?: false
            val audioPermission = if (audio) DyteMediaPermission.ALLOWED else DyteMediaPermission.NOT_ALLOWED
            val screenshare = permissions.produce?.screenshare?.allow ?: false
            val screensharePermission =
                if (screenshare) DyteMediaPermission.ALLOWED else DyteMediaPermission.NOT_ALLOWED

            return MediaPermissions(
                VideoPermissions.getVideoPermissionsFromV1(userPresetData),
                audioPermission,
                screensharePermission
            )
        }

        internal fun getMediaPermissionsFromV2(participantPreset: ParticipantPreset): MediaPermissions {
            // valueOf needs each v2 canProduce string to match an enum constant name exactly, such
            // as "ALLOWED". Any other string throws IllegalArgumentException.
            return MediaPermissions(
                VideoPermissions.getVideoPermissionsFromV2(participantPreset),
                DyteMediaPermission.valueOf(participantPreset.permissions.media.audio.canProduce),
                DyteMediaPermission.valueOf(participantPreset.permissions.media.screenshare.canProduce)
            )
        }
    }
}
