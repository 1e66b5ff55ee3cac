/*
 * Decodes {iceServers: [...]}; the list field is required but may be empty.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServersWrapper(val iceServers: List<IceServerData>)
