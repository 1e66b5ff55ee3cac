package io.evbenor.core.feat

/** The type is fixed to TEXT. When encoded, only message is added beyond the shared fields. */
class DyteTextMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val message: String,
    time: String,
    channelId: String? = null,
    targetUserIds: List<String>?,
) : DyteChatMessage(
    userId = userId,
    displayName = displayName,
    read = read,
    pluginId = pluginId,
    type = DyteMessageType.TEXT,
    time = time,
    channelId = channelId,
    targetUserIds = targetUserIds,
)
