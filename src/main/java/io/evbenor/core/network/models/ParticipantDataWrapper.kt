package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The data of GET /v2/internals/participant-details: the participant and its preset.
 */
@Serializable
data class ParticipantDataWrapper(
    val participant: ParticipantData,
    val preset: ParticipantPreset,
)
