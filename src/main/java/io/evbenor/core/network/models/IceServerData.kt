package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * One ICE server from GET /iceservers; only TURN servers carry a username and credential.
 */
@Serializable
data class IceServerData(
    val url: String,
    val username: String? = null,
    val credential: String? = null,
)
