package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The v1 recording reply: {data: {recording: {id}}}.
 */
@Serializable
data class RecordingResponseWrapper(val data: RecordingData) {
    @Serializable
    data class RecordingData(val recording: Recording)

    @Serializable
    data class Recording(val id: String)
}
