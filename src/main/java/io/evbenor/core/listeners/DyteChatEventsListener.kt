package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteChatMessage

interface DyteChatEventsListener : EventListener {
    /** A message came in or was sent; [onChatUpdates] follows with the room's messages. */
    fun onNewChatMessage(message: DyteChatMessage) {}

    fun onChatUpdates(messages: List<DyteChatMessage>) {}

    /** The rate limit's interval is over, so messages may be sent again. */
    fun onMessageRateLimitReset() {}
}
