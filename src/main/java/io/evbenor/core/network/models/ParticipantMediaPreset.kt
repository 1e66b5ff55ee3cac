package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * canProduce holds a DyteMediaPermission name: "ALLOWED", "NOT_ALLOWED" or "CAN_REQUEST".
 */
@Serializable
data class ParticipantMediaPreset(
    val audio: MediaProducePreset,
    val video: MediaProducePreset,
    val screenshare: MediaProducePreset,
) {
    @Serializable
    data class MediaProducePreset(val canProduce: String)
}
