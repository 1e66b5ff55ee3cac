/*
 * Fixes the type to FILE and adds a name, link and size. channelId defaults to null, but
 * targetUserIds must always be given.
 */
package io.evbenor.core.feat

class DyteFileMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    val link: String,
    val size: Long,
    channelId: String? = null,
    targetUserIds: List<String>?,
) : DyteChatMessage(
    userId = userId,
    displayName = displayName,
    read = read,
    pluginId = pluginId,
    type = DyteMessageType.FILE,
    time = time,
    channelId = channelId,
    targetUserIds = targetUserIds,
)
