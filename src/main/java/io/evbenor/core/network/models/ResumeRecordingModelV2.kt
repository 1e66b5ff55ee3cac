/*
 * Carries one status string for resuming a v2 recording.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ResumeRecordingModelV2(val status: String)
