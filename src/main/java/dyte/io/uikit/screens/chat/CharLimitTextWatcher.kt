/*
 * Keeps the chat fragment's character-limit label in step with the input. After each edit it
 * measures the text, then either hides the label, shows it on a warning background, or shows it on
 * a danger background with a toast once the limit is reached. Only afterTextChanged does any work.
 */
package dyte.io.uikit.screens.chat

import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.GraphemeClusterLengthFilter
import dyte.io.uikit.utils.ViewUtils

class CharLimitTextWatcher(private val charLimit: Int, private val chatFragment: DyteChatFragment): TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(text: Editable?) {
        // Null or empty input hides the label and returns before any counting.
        if(text.isNullOrEmpty()) {
            ViewUtils.gone(chatFragment.labelCharLimit)
            return
        }
        // The length comes from GraphemeClusterLengthFilter.count, not String.length, so the label
        // shows what that helper measures.
        val currentLength = GraphemeClusterLengthFilter.count(text.toString())
        // Show the counter once the text is within 10 characters of the limit
        if (currentLength >= (charLimit - 10)) {
            ViewUtils.visible(chatFragment.labelCharLimit)
            chatFragment.labelCharLimit.text = "$currentLength / $charLimit"
            if (currentLength >= charLimit) {
                Toast.makeText(chatFragment.requireContext(), "You have reached the max character limit.", Toast.LENGTH_LONG).show()
                chatFragment.labelCharLimit.setBackgroundColor(tokens.colors.status.danger)
            } else {
                chatFragment.labelCharLimit.setBackgroundColor(tokens.colors.status.warning)
            }
        } else {
            ViewUtils.gone(chatFragment.labelCharLimit)
        }
    }

}
