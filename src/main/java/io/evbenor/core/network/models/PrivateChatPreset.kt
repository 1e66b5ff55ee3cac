/*
 * The v2 private-chat rights; unlike ChatPrivatePermissions, all four flags are required.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PrivateChatPreset(
    val canSend: Boolean,
    val canReceive: Boolean,
    val text: Boolean,
    val files: Boolean,
)
