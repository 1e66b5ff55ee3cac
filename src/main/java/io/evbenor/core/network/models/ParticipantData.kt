package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The user behind the auth token: v1 sends it as basicUserDetails' user, v2 inside
 * participant-details.
 */
@Serializable
data class ParticipantData(
    val id: String,
    val name: String,
    val picture: String? = null,
    val clientSpecificId: String? = null,
    val organizationId: String? = null,
)
