/*
 * Holds string helpers for shortening text and checking ASCII letters, plus a way to cap an edit
 * field's length in user-perceived characters.
 */
package dyte.io.uikit.utils

import com.google.android.material.textfield.TextInputEditText

object TextUtils {
    fun String.ellipsize(maxLength: Int): String =
        if (length > maxLength) {
            // Counts UTF-16 chars, so the result can be up to three chars longer than maxLength.
            substring(0, maxLength) + "..."
        } else {
            this
        }

    fun Char.isAlphabet() = this in 'a'..'z' || this in 'A'..'Z'

    fun TextInputEditText.setMaxLength(maxLength:  Int) {
      // Appends to the existing filters instead of replacing them, so each call adds another
      // limit.
      this.filters = filters.toMutableList().apply {
          add(UserPerceivedLengthFilter(maxLength))
      }.toTypedArray()
    }
}
