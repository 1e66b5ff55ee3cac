/*
 * Carries one status string for pausing a v2 recording.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PauseRecordingModelV2(val status: String)
