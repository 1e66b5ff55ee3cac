/*
 * The v2 public-chat rights: there is no canReceive, and every flag is required.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PublicChatPreset(
    val canSend: Boolean,
    val text: Boolean,
    val files: Boolean,
)
