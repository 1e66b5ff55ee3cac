/*
 * Binds one DyteFileMessage to a reusable row. The views are looked up and styled once, when the
 * holder is made. bind then refills the texts and the download action each time the holder is
 * reused for another message.
 */
package dyte.io.uikit.screens.chat

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import io.evbenor.core.feat.DyteFileMessage

/** A file row: sender, file name and size, time, and a download action given (link, name). */
internal class FileMessageViewHolder(
    itemView: View,
    private val onDownloadFileClick: (String, String) -> Unit
) : BaseMessageViewHolder<DyteFileMessage>(itemView) {
    private val senderNameTextView = itemView.findViewById<TextView>(R.id.chat_file_message_text_view_sender_name)
    private val fileNameTextView = itemView.findViewById<TextView>(R.id.chat_file_message_text_view_file_name)
    private val fileSizeTextView = itemView.findViewById<TextView>(R.id.chat_file_message_text_view_file_size)
    private val timeTextView = itemView.findViewById<TextView>(R.id.chat_file_message_text_view_time)
    private val downloadView = itemView.findViewById<View>(R.id.chat_file_message_button_download)

    init {
        // The global tokens are read only here, so reassigning tokens later does not restyle
        // holders that already exist.
        applyDesignTokens(tokens)
    }

    override fun bind(message: DyteFileMessage) {
        senderNameTextView.text = message.displayName
        fileNameTextView.text = message.name
        // Turns the byte count into short text; for example, 2,500,000 bytes shows as about 2.5
        // MB.
        fileSizeTextView.text = Formatter.formatShortFileSize(itemView.context, message.size)
        timeTextView.text = message.time
        // The listener is replaced on every bind, so a recycled row downloads its current message
        // and not the one it showed before.
        downloadView.setOnClickListener {
            onDownloadFileClick(message.link, message.name)
        }
    }

    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        senderNameTextView.setTextColor(designTokens.colors.text.onBackground.shade900)
        fileNameTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)
        fileSizeTextView.setTextColor(designTokens.colors.text.onBackground.shade600)
        timeTextView.setTextColor(designTokens.colors.text.onBackground.shade600)
    }
}
