/*
 * The body sent for the v1 user preset: auth token, room name, source and version.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetRequestModel(
    val authToken: String,
    val roomName: String,
    val source: String,
    val version: String,
)
