/*
 * Fixes the type to IMAGE and adds a link. link is the only extra key that encodeDyteChatMessage
 * writes for it.
 */
package io.evbenor.core.feat

class DyteImageMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val link: String,
    time: String,
    channelId: String? = null,
    targetUserIds: List<String>?,
) : DyteChatMessage(
    userId = userId,
    displayName = displayName,
    read = read,
    pluginId = pluginId,
    type = DyteMessageType.IMAGE,
    time = time,
    channelId = channelId,
    targetUserIds = targetUserIds,
)
