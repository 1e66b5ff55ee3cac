/*
 * Defines the chat message base class and a function that flattens a message into a string-keyed
 * map.
 */
package io.evbenor.core.feat

open class DyteChatMessage(
    val userId: String,
    val displayName: String,
    val read: Boolean,
    val pluginId: String?,
    val type: DyteMessageType,
    val time: String,
    val channelId: String?,
    val targetUserIds: List<String>?,
)

fun encodeDyteChatMessage(message: DyteChatMessage): Map<String, Any?> {
    val mappedMesage = hashMapOf<String, Any?>()
    mappedMesage["displayName"] = message.displayName
    /**
     * The type is stored by its enum name.
     */
    mappedMesage["type"] = message.type.name
    mappedMesage["read"] = message.read
    /**
     * The user id is stored under the key "user".
     */
    mappedMesage["user"] = message.userId
    mappedMesage["pluginId"] = message.pluginId
    mappedMesage["time"] = message.time
    mappedMesage["channelId"] = message.channelId
    mappedMesage["targetUserIds"] = message.targetUserIds

    /**
     * Only these three subclasses add keys of their own. Any other subclass gets just the common
     * keys.
     */
    when (message) {
        is DyteFileMessage -> {
            mappedMesage["name"] = message.name
            mappedMesage["link"] = message.link
            mappedMesage["size"] = message.size
        }
        is DyteTextMessage -> {
            mappedMesage["message"] = message.message
        }
        is DyteImageMessage -> {
            mappedMesage["link"] = message.link
        }
    }
    return mappedMesage
}
