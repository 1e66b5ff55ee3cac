/*
 * Per-channel chat callbacks, each with an empty default, so implementers override only those they
 * need.
 */
package io.evbenor.core.listeners

import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.feat.DyteChatMessage

interface DyteChatChannelEventsListener : EventListener {
    fun onNewChannelMessage(message: DyteChatMessage) {}

    /** A channel was made or changed. */
    fun onChannelUpdated(channel: ChatChannel) {}
}
