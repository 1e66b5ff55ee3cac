package io.evbenor.core.plugins

/** Where a plugin page's chat messages go: the meeting's chat. */
internal interface PluginChatSender {
    suspend fun sendTextMessageFromPlugin(message: String)
}
