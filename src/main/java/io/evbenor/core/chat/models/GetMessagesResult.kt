/*
 * Pairs a list of chat messages with a Boolean next flag.
 */
package io.evbenor.core.chat.models

import io.evbenor.core.feat.DyteChatMessage

data class GetMessagesResult(
    val messages: List<DyteChatMessage>, val next: Boolean
)
