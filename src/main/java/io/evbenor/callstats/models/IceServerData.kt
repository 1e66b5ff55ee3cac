/*
 * Holds one ICE server's URL and optional credentials, serializable with kotlinx.serialization.
 */
package io.evbenor.callstats.models

import kotlinx.serialization.Serializable

@Serializable
internal data class IceServerData(
  val url: String,
  val username: String? = null,
  val credential: String? = null,
  val credentialType: String? = null,
)
