package dyte.io.uikit.utils

import android.icu.text.BreakIterator
import android.text.InputFilter
import android.text.Spanned
import io.evbenor.core.utils.TextUtils as CoreTextUtils

class UserPerceivedLengthFilter(max: Int) : InputFilter.LengthFilter(max) {
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        if(source == null || dest == null)
            return null
        val sourceStr = source.toString()
        val destStr = dest.toString()
        // Counts the dest clusters that survive outside the replaced range; keep is how many
        // source clusters still fit.
        val keep: Int = max - destStr.userPerceivedLengthWithoutActualRange(dstart, dend)
        // When nothing fits, the empty string drops the insertion. When everything fits, null
        // keeps the source unchanged.
        return if (keep <= 0) {
            ""
        } else if (keep >= sourceStr.userPerceivedLength(start, end)) {
            null
        } else {
            val newEnd = start + keep
            // A failed cut drops the insertion instead of throwing out of the input pipeline.
            try {
                sourceStr.userPerceivedSubstring(start, newEnd)
            } catch (e: Exception) {
                ""
            }
        }
    }

    companion object {
        /**
         * Returns the number of user-perceived characters (grapheme clusters) whose boundaries lie
         * between two indices in the specified String.
         *
         * @param startIndex The starting index (inclusive) for calculating the grapheme cluster length.
         * @param endIndex The ending index (exclusive) for calculating the grapheme cluster length.
         * @return The number of user-perceived characters between `startIndex` and`endIndex`.
         * @throws IllegalArgumentException if the `startIndex` or `endIndex` are less than zero,
         * or `startIndex` is greater than `endIndex`, or `endIndex` is greater than the length of the text.
         */
        fun String.userPerceivedLength(startIndex: Int, endIndex: Int): Int {
            require(startIndex in 0..length && endIndex in 0..length && startIndex <= endIndex) {
                "Invalid start or end indices. start $startIndex , end $endIndex, length $length"
            }
            if (startIndex == endIndex) {
                return 0
            }
            val iter = BreakIterator.getCharacterInstance()
            iter.setText(this)
            var boundary = iter.first()
            while (boundary != BreakIterator.DONE && boundary < startIndex) {
                boundary = iter.next()
            }
            var userPerceiveCharacterCount = 0
            while (boundary != BreakIterator.DONE && boundary < endIndex) {
                userPerceiveCharacterCount++
                boundary = iter.next()
            }
            return userPerceiveCharacterCount
        }

        /**
         * Extracts a substring from the text based on the user-perceived character count,
         * accommodating Unicode grapheme clusters.
         *
         * @param startIndex The starting index for the substring, based on user-perceived characters.
         * @param endIndex The ending index for the substring, based on user-perceived characters.
         * @return A substring containing the specified range of user-perceived characters.
         * @throws IllegalArgumentException If the startIndex is negative or endIndex is less than startIndex.
         */
        fun String.userPerceivedSubstring(
            startIndex: Int,
            endIndex: Int
        ): String {
            if (startIndex < 0 || endIndex < startIndex) {
                throw IllegalArgumentException("Invalid start or end indices")
            }

            var userPerceivedCharCount = 0
            var startOffset = -1
            var endOffset = -1

            val iter = BreakIterator.getCharacterInstance()
            iter.setText(this)

            var boundary = iter.first()
            while (boundary != BreakIterator.DONE) {
                if (userPerceivedCharCount == startIndex) {
                    startOffset = boundary
                }
                if (userPerceivedCharCount == endIndex) {
                    endOffset = boundary
                    break
                }
                userPerceivedCharCount++
                boundary = iter.next()
            }
            // The loop ends without a break only after it has seen every boundary. In that case
            // this check passes only when endIndex equals the boundary count, one past the last
            // cluster.
            require(startOffset!= -1 && endIndex == userPerceivedCharCount) {
                "Start or end index is out of bounds"
            }

            if (endOffset == -1) {
                // If the end offset was not set within the text bounds, set it to the end of the text.
                endOffset = this.length
            }

            return this.substring(startOffset, endOffset)
        }


        /**
         * Returns the number of user-perceived characters (grapheme clusters) of the specified String
         * that lie outside the range between two indices. If the range is empty, the length of the
         * whole text is returned.
         *
         * This function accounts for combining character sequences, complex Unicode extensions such as
         * flags and ZWJ sequences.
         *
         * @param startIndex The starting index (inclusive) of the excluded range.
         * @param endIndex The ending index (exclusive) of the excluded range.
         * @return The number of user-perceived characters outside `startIndex` and `endIndex`.
         * @throws IllegalArgumentException if the `startIndex` or `endIndex` are less than zero,
         * or `startIndex` is greater than `endIndex`, or `endIndex` is greater than the length of the text.
         */
        fun String.userPerceivedLengthWithoutActualRange(
            startIndex: Int,
            endIndex: Int
        ): Int {
            require(startIndex in 0..length && endIndex in 0..length && startIndex <= endIndex) {
                "Invalid start or end indices. start $startIndex , end $endIndex, length $length"
            }
            if(length == 0)
                return 0
            // An empty range removes nothing, so the whole text is counted.
            if (startIndex == endIndex) {
                return with(CoreTextUtils) { this@userPerceivedLengthWithoutActualRange.getUserPerceivedLength() }
            }
            val iter = BreakIterator.getCharacterInstance()
            iter.setText(this)
            var boundary = iter.first()
            var userPerceiveCharacterCount = 0
            // Each boundary before startIndex starts a cluster that lies wholly before the range.
            while (boundary != BreakIterator.DONE && boundary < startIndex) {
                userPerceiveCharacterCount++
                boundary = iter.next()
            }

            // Skips the boundaries inside the range and stops at the first one at or after
            // endIndex.
            while (boundary != BreakIterator.DONE && boundary < endIndex) {
                boundary = iter.next()
            }

            // That boundary closes the range and is not counted. Each later boundary ends one
            // cluster after the range. For example, "abcd" with (1, 3) counts "a" before and "d"
            // after, giving 2.
            boundary = iter.next()
            while (boundary != BreakIterator.DONE) {
                userPerceiveCharacterCount++
                boundary = iter.next()
            }
            return userPerceiveCharacterCount
        }
    }
}
