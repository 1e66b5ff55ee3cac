package dyte.io.uikit.utils

import android.text.InputFilter
import android.text.Spanned
import io.evbenor.core.utils.TextUtils as CoreTextUtils

/**
 * Limits the edited text to max user-perceived characters, as counted by count, rather than to
 * UTF-16 chars.
 */
class GraphemeClusterLengthFilter(maxLength: Int) : InputFilter.LengthFilter(maxLength) {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val destString = dest?.toString() ?: ""
        val sourceString = source?.subSequence(start, end)?.toString() ?: ""
        // The text as it would read after the edit. For example, dest "abc" with dstart 1, dend 2
        // and source "xy" gives "axyc".
        val resultingText = destString.substring(0, dstart) +
                sourceString + destString.substring(dend)

        // Under the InputFilter contract, null keeps the source as typed and an empty string drops
        // it.
        return if (count(resultingText) > max) {
            // calculate how many characters more we insert at most
            val restLen = max - count(destString.substring(0, dstart) + destString.substring(dend))

            if (restLen <= 0) {
                // if max length already reached, insert nothing
                ""
            } else {
                // truncate source to not exceed max length
                with(CoreTextUtils) { source?.toString()?.truncateToUserPerceivedLength(restLen) } ?: ""
            }
        } else {
            // if new text does not exceed max length, keep source as is (return null)
            null
        }
    }

    companion object {
        fun count(text: String): Int = with(CoreTextUtils) { text.getUserPerceivedLength() }
    }
}
