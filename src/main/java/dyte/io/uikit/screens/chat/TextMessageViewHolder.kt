/*
 * Shows one text chat message with its sender name, body and time, colored from the shared design
 * tokens when the holder is created. bind fills the views each time the holder is reused. Only
 * messages of type TEXT show their body, with web URLs made clickable through
 * BetterLinkMovementMethod. Any other type shows a fixed placeholder string.
 */
package dyte.io.uikit.screens.chat

import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.BetterLinkMovementMethod
import io.evbenor.core.feat.DyteMessageType
import io.evbenor.core.feat.DyteTextMessage

internal class TextMessageViewHolder(itemView: View) : BaseMessageViewHolder<DyteTextMessage>(itemView) {
    private val senderNameTextView = itemView.findViewById<TextView>(R.id.chat_message_text_view_sender_name) as TextView
    private val messageTextView = itemView.findViewById<TextView>(R.id.chat_message_text_view) as TextView
    private val timeTextView = itemView.findViewById<TextView>(R.id.chat_message_text_view_time) as TextView

    init {
        // Colors are applied once here, since they don't change from one message to the next.
        applyDesignTokens(tokens)
    }

    override fun bind(message: DyteTextMessage) {
        senderNameTextView.text = message.displayName

        // Linkify runs after the text is set, so it scans the new body.
        if (message.type == DyteMessageType.TEXT) {
            messageTextView.text = message.message
            BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, messageTextView)
        } else {
            messageTextView.text = "Message type not supported yet"
        }
        timeTextView.text = message.time
    }

    /**
     * The body uses the darkest shade1000, the name shade900 and the time shade600, which gives
     * three levels of contrast.
     */
    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        senderNameTextView.setTextColor(designTokens.colors.text.onBackground.shade900)
        timeTextView.setTextColor(designTokens.colors.text.onBackground.shade600)
        messageTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)
    }
}
