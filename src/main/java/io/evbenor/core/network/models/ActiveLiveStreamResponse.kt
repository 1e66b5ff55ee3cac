package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The meeting's running livestream: {data: {url}}, the URL viewers watch.
 */
@Serializable
data class ActiveLiveStreamResponse(val data: ActiveLiveStream) {
    @Serializable
    data class ActiveLiveStream(val url: String)
}
