/*
 * Names the meeting that a recording is started for.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StartRecordingModel(val meetingId: String)
