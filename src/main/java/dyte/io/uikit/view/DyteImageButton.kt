/*
 * Defines an image button whose background and icon tint come from design tokens. It takes the
 * global tokens at construction, and applyDesignTokens can restyle it later.
 */
package dyte.io.uikit.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.getDisplayDensity

/** An icon button on a rounded background, coloured from the design tokens. */
class DyteImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {
    init {
        // The global tokens apply to every instance, even one made from XML, until
        // applyDesignTokens is called again.
        applyDesignTokens(tokens)
    }

    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        background = GradientDrawable().apply {
            setColor(designTokens.colors.background.shade900)
            // A new drawable on each call, rounded at size ONE: 4 dp × density.
            cornerRadius = designTokens.borderRadius.getRadius(DyteBorderRadiusToken.BorderRadiusSize.ONE, getDisplayDensity())
        }
        // One tint for all states, so pressed or disabled icons keep the same colour.
        imageTintList = ColorStateList.valueOf(designTokens.colors.text.onBackground.shade1000)
    }
}
