package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The v2 recording reply: {data: {id}}.
 */
@Serializable
data class RecordingResponseWrapperV2(val data: Recording) {
    @Serializable
    data class Recording(val id: String)
}
