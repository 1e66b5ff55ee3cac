/*
 * Defines a frame with one indeterminate spinner centered in it, tinted with the brand colour.
 */
package dyte.io.uikit.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import dyte.io.uikit.tokens

/** A spinner in the middle, shown while the meeting loads. */
class DyteLoaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    init {
        addView(ProgressBar(context).apply {
            // The tint is read from the global tokens once, when the view is built.
            indeterminateTintList = ColorStateList.valueOf(tokens.colors.brand.shade500)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
