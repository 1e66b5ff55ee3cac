/*
 * Response envelope pairing a required success flag with data and error, both nullable and
 * defaulting to null.
 */
package io.evbenor.core.network.models

import io.evbenor.core.network.info.ApiError
import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapper(val success: Boolean, val data: ParticipantDataWrapper? = null, val error: ApiError? = null)
