package io.evbenor.core.chat.models

import kotlinx.serialization.Serializable

/** The fields of a channel to change; a null one stays as it is. */
@Serializable
data class ChatChannelUpdateParams(
    val displayName: String? = null,
    val displayPictureUrl: String? = null,
    val visibility: ChatChannel.ChannelVisibility? = null,
    val memberIds: List<String>? = null,
)
