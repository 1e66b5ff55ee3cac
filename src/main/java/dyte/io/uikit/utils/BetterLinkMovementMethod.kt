package dyte.io.uikit.utils

import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

/** Makes the links in a text view clickable. */
object BetterLinkMovementMethod : LinkMovementMethod() {
    /** Turns the text's parts that match the Linkify mask (such as Linkify.WEB_URLS) into links that open on a tap. */
    fun linkify(linkifyMask: Int, textView: TextView) {
        Linkify.addLinks(textView, linkifyMask)
        textView.movementMethod = this
    }
}
