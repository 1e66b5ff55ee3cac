package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Where to PUT a file (putLocation) and where it is read from afterwards (getLocation).
 */
@Serializable
data class PresignedUrlResponse(val data: PresignedUrls) {
    @Serializable
    data class PresignedUrls(val putLocation: String, val getLocation: String)
}
