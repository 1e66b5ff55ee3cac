/*
 * Shows one image chat message: the sender name, the time, and the image loaded from message.link
 * through Coil. Text colors are set from the shared design tokens once, when the holder is built.
 * bind runs each time the holder is reused, replacing the image request and the click listener,
 * which reports the link to onImageClick.
 */
package dyte.io.uikit.screens.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import io.evbenor.core.feat.DyteImageMessage

internal class ImageMessageViewHolder(
    itemView: View,
    private val onImageClick: (String) -> Unit
) : BaseMessageViewHolder<DyteImageMessage>(itemView) {
    private val senderNameTextView = itemView.findViewById<TextView>(R.id.chat_image_message_text_view_sender_name) as TextView
    private val messageImageView = itemView.findViewById<ImageView>(R.id.chat_image_message_image_view) as ImageView
    private val messageTimeTextView = itemView.findViewById<TextView>(R.id.chat_image_message_text_view_time) as TextView

    init {
        // Colors are set once per holder rather than on each bind, because they don't depend on
        // the message.
        applyDesignTokens(tokens)
    }

    override fun bind(message: DyteImageMessage) {
        senderNameTextView.text = message.displayName
        messageImageView.apply {
            // The request targets this ImageView, and the image loads asynchronously.
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                .data(message.link)
                .target(this).build())
        }
        messageTimeTextView.text = message.time

        // The listener is replaced on each bind, so a recycled holder reports the link of the
        // message it now shows.
        messageImageView.setOnClickListener {
            onImageClick(message.link)
        }
    }

    /**
     * The name gets the darker shade900 and the time gets the lighter shade600.
     */
    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        senderNameTextView.setTextColor(designTokens.colors.text.onBackground.shade900)
        messageTimeTextView.setTextColor(designTokens.colors.text.onBackground.shade600)
    }
}
