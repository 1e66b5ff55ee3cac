package dyte.io.uikit.screens.chat

import androidx.recyclerview.widget.DiffUtil
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.encodeDyteChatMessage

/**
 * Messages carry no id, so one message is the same sender, type and time; its contents are the
 * same when all of its encoded fields match.
 */
internal class ChatMessageDiffCallback : DiffUtil.ItemCallback<DyteChatMessage>() {
    override fun areItemsTheSame(oldItem: DyteChatMessage, newItem: DyteChatMessage): Boolean =
        oldItem.userId == newItem.userId && oldItem.type == newItem.type && oldItem.time == newItem.time

    override fun areContentsTheSame(oldItem: DyteChatMessage, newItem: DyteChatMessage): Boolean =
        encodeDyteChatMessage(oldItem) == encodeDyteChatMessage(newItem)
}
