/*
 * Serializable payload with an optional message, which decodes to null when absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLiveStreamData(
    val message: String? = null
)
