/*
 * Serializable wrapper that nests participant data under a single required user key.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapperV1(val user: ParticipantData)
