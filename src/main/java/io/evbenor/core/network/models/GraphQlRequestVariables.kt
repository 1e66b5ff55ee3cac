package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * ipInformation is the IP details payload as a JSON string.
 */
@Serializable
data class GraphQlRequestVariables(val roomName: String, val password: String, val ipInformation: String)
