package dyte.io.uikit.screens.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.evbenor.core.feat.DyteChatMessage

/**
 * A chat row for one message class. The adapter picks the holder by the message's class, so
 * bindChatMessage hands each holder only messages of its own type.
 */
internal abstract class BaseMessageViewHolder<T : DyteChatMessage>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun bind(message: T)

    @Suppress("UNCHECKED_CAST")
    fun bindChatMessage(message: DyteChatMessage) {
        bind(message as T)
    }
}
