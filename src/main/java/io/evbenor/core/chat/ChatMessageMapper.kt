/*
 * Converts a chat message received over the socket into a text, image or file message, chosen by
 * its numeric payload_type. All three share the sender, channel, targets and formatted time, and
 * each starts unread with no plugin id. Any other payload_type throws
 * UnsupportedOperationException.
 */
package io.evbenor.core.chat

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.platform.IDytePlatformUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.ChatMessage

internal class ChatMessageMapper(
    private val timeFormatter: IDytePlatformUtils,
) {
    fun toDyteChatMessage(socketChatMessage: ChatMessage): DyteChatMessage {
        // payload_type: 0 = text, 1 = image, 2 = file
        return when (socketChatMessage.payload_type) {
            0 -> DyteTextMessage(
                message = socketChatMessage.payload,
                userId = socketChatMessage.user_id,
                displayName = socketChatMessage.display_name,
                read = false,
                pluginId = null,
                time = parseTime(socketChatMessage.created_at) ?: error("Message time is null"),
                channelId = socketChatMessage.channel_id,
                targetUserIds = socketChatMessage.target_user_ids,
            )

            1 -> DyteImageMessage(
                link = socketChatMessage.payload,
                userId = socketChatMessage.user_id,
                displayName = socketChatMessage.display_name,
                read = false,
                pluginId = null,
                time = parseTime(socketChatMessage.created_at) ?: error("Message time is null"),
                channelId = socketChatMessage.channel_id,
                targetUserIds = socketChatMessage.target_user_ids,
            )

            2 -> {
                // For files the payload is itself a JSON object. getValue throws when name, size
                // or link is absent, and .long throws when size is not an integral number.
                val payload = Json.parseToJsonElement(socketChatMessage.payload).jsonObject
                DyteFileMessage(
                    name = payload.getValue("name").jsonPrimitive.content,
                    size = payload.getValue("size").jsonPrimitive.long,
                    link = payload.getValue("link").jsonPrimitive.content,
                    userId = socketChatMessage.user_id,
                    displayName = socketChatMessage.display_name,
                    read = false,
                    pluginId = null,
                    time = parseTime(socketChatMessage.created_at) ?: error("Message time is null"),
                    channelId = socketChatMessage.channel_id,
                    targetUserIds = socketChatMessage.target_user_ids,
                )
            }

            else -> throw UnsupportedOperationException("Message type ${socketChatMessage.payload_type} not supported")
        }
    }

    /**
     * Any formatter exception is swallowed into null, leaving each caller to decide how to fail.
     */
    private fun parseTime(t: Long): String? = try {
        timeFormatter.getUserDisplayableTime(t * 1000L)
    } catch (e: Exception) {
        null
    }
}
