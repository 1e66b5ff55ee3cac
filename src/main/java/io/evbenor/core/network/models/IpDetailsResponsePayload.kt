package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Where the client is, from the location lookup; it is sent on to the room-node lookup as
 * ip_information.
 */
@Serializable
data class IpDetailsResponsePayload(val location: String = "")
