/*
 * Serializable error payload pairing a numeric code with its message.
 */
package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val code: Int, val message: String)
