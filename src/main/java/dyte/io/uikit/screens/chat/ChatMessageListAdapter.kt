/*
 * Renders chat messages in a RecyclerView with a layout and view holder for each message subtype.
 * getItemViewType maps each item to a view type code, onCreateViewHolder turns that code into the
 * matching holder, and onBindViewHolder passes the item to it. Image holders receive onImageClick,
 * file holders receive onDownloadFileClick, and list diffs go through ChatMessageDiffCallback.
 */
package dyte.io.uikit.screens.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import dyte.io.uikit.R
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage

internal class ChatMessageListAdapter(
    private val onImageClick: (String) -> Unit,
    private val onDownloadFileClick: (String, String) -> Unit
) : ListAdapter<DyteChatMessage, BaseMessageViewHolder<out DyteChatMessage>>(ChatMessageDiffCallback()) {

    override fun onBindViewHolder(holder: BaseMessageViewHolder<out DyteChatMessage>, position: Int) {
        // bindChatMessage is called on the base holder, which is the one onCreateViewHolder built
        // for this position's view type.
        holder.bindChatMessage(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder<out DyteChatMessage> {
        val inflater = LayoutInflater.from(parent.context)

        // An unrecognised code falls back to a text holder, matching the default in
        // getItemViewType.
        return when (viewType) {
            VIEW_TYPE_TEXT ->
                TextMessageViewHolder(inflater.inflate(R.layout.list_item_chat_text_message, parent, false))

            VIEW_TYPE_IMAGE ->
                ImageMessageViewHolder(inflater.inflate(R.layout.list_item_chat_image_message, parent, false), onImageClick)

            VIEW_TYPE_FILE ->
                FileMessageViewHolder(inflater.inflate(R.layout.list_item_chat_file_message, parent, false), onDownloadFileClick)

            else -> TextMessageViewHolder(inflater.inflate(R.layout.list_item_chat_text_message, parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The image and file subtypes are checked first, and any other message maps to
        // VIEW_TYPE_TEXT.
        return when (getItem(position)) {
            is DyteImageMessage -> VIEW_TYPE_IMAGE
            is DyteFileMessage -> VIEW_TYPE_FILE
            else -> VIEW_TYPE_TEXT
        }
    }

    /**
     * These codes only need to be distinct within this adapter, because they link getItemViewType
     * to onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_TEXT = 1
        private const val VIEW_TYPE_IMAGE = 2
        private const val VIEW_TYPE_FILE = 3
    }
}
