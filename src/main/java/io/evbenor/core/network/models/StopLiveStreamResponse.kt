/*
 * Serializable wrapper whose optional data field holds StopLiveStreamData and defaults to null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLiveStreamResponse(
    val data: StopLiveStreamData? = null
)
