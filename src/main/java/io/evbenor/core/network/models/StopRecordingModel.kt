/*
 * Serializable model with one required recordingAction string, so decoding fails without it.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModel(
    val recordingAction: String
)
