/*
 * Holds the peer id that the controller passes to call-stats authentication.
 */
package io.evbenor.callstats.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthPayload(val peerId: String)
