package dyte.io.uikit.designtokens

/** Type sizes of the kit's text. */
object TokenRepo {
    val fontSizeRepo = FontSizeRepo()

    class FontSizeRepo {
        /** The body text size, in sp. */
        fun getFontSize(): Float = 14f
    }
}
