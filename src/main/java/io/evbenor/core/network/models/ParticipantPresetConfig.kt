package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * How the preset's meeting looks: viewType names the meeting type ("GROUP_CALL", "WEBINAR",
 * "AUDIO_ROOM", "LIVESTREAM" or "CHAT"); streamsConfig.mobile is the grid size on phones.
 */
@Serializable
data class ParticipantPresetConfig(
    val viewType: String,
    val maxScreenShareCount: Int,
    val streamsConfig: StreamsConfig,
) {
    @Serializable
    data class StreamsConfig(val mobile: Int)
}
