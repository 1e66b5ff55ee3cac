package io.evbenor.core.chat.models

import kotlinx.serialization.Serializable

/** A chat channel of a CHAT meeting, as the socket service describes it. */
@Serializable
data class ChatChannel(
    val id: String,
    val displayName: String,
    val displayPictureUrl: String? = null,
    val visibility: ChannelVisibility,
    val isDirectMessage: Boolean = false,
    val memberIds: List<String> = emptyList(),
) {
    enum class ChannelVisibility { PUBLIC, PRIVATE }
}
