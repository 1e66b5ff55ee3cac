/*
 * Measures and truncates text by user-perceived characters, meaning grapheme clusters found by
 * ICU's character BreakIterator. A multi-unit emoji therefore counts as one.
 */
package io.evbenor.core.utils

import android.icu.text.BreakIterator

object TextUtils {

    val String.userPerceivedLength: Int
        get() {
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(this)

            var count = 0
            // Each next() call moves to the next cluster boundary, and the start of the text is
            // not counted, so an empty string yields 0.
            while (iterator.next() != BreakIterator.DONE) {
                count++
            }
            return count
        }

    fun String.truncateToUserPerceivedLength(maxLength: Int): String {
        // A zero or negative limit returns an empty string without scanning.
        if (maxLength <= 0) return ""

        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(this)

        var count = 0
        var end = 0

        // end trails the last boundary within the limit. For example, with maxLength 2 on "abc",
        // the loop breaks when count reaches 3 and leaves end at 2.
        while (iterator.next() != BreakIterator.DONE) {
            count++
            if (count > maxLength) break
            end = iterator.current()
        }

        // Cutting only at a boundary keeps clusters whole, and text shorter than the limit is
        // returned in full.
        return this.substring(0, end)
    }

    // The same count, for callers that pass the text or call it as a function.
    @JvmName("userPerceivedLengthOf")
    fun getUserPerceivedLength(text: String): Int = text.userPerceivedLength

    @JvmName("userPerceivedLengthOfReceiver")
    fun String.getUserPerceivedLength(): Int = userPerceivedLength
}
