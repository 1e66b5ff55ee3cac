/*
 * Decides, for each DyteMeetingType, whether it supports audio and video production. Each answer
 * comes from an exhaustive when expression, and the same answers are also offered as plain
 * functions that take the type as an argument.
 */
package io.evbenor.core.utils

import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteMeetingType.AUDIO_ROOM
import io.evbenor.core.models.DyteMeetingType.CHAT
import io.evbenor.core.models.DyteMeetingType.GROUP_CALL
import io.evbenor.core.models.DyteMeetingType.LIVESTREAM
import io.evbenor.core.models.DyteMeetingType.WEBINAR

internal object DyteUtils {
    /**
     * Every type except CHAT supports audio. The when has no else branch, so adding a new enum
     * constant stops this from compiling until the constant is listed here.
     */
    internal val DyteMeetingType.supportsAudioProduction: Boolean
        get() =
            when (this) {
                GROUP_CALL -> true
                WEBINAR -> true
                AUDIO_ROOM -> true
                LIVESTREAM -> true
                CHAT -> false
            }

    /**
     * Only GROUP_CALL, WEBINAR and LIVESTREAM answer true here.
     */
    internal val DyteMeetingType.supportsVideoProduction: Boolean
        get() =
            when (this) {
                GROUP_CALL -> true
                WEBINAR -> true
                // AUDIO_ROOM is the only type that answers true for audio but false for video.
                AUDIO_ROOM -> false
                LIVESTREAM -> true
                CHAT -> false
            }

    // Callers pass the type as an argument; the JVM names keep clear of the properties' getters.
    @JvmName("supportsAudioProductionOf")
    fun getSupportsAudioProduction(type: DyteMeetingType): Boolean = type.supportsAudioProduction

    @JvmName("supportsVideoProductionOf")
    fun getSupportsVideoProduction(type: DyteMeetingType): Boolean = type.supportsVideoProduction
}
