/*
 * Provides small view helpers used across the kit: visibility switches, token-based rounded
 * backgrounds, attribute checks and the screen orientation. The density extension at the end turns
 * dp token radii into pixels.
 */
package dyte.io.uikit.utils

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.view.View
import dyte.io.uikit.token.DyteBorderRadiusToken

object ViewUtils {
    /**
     * GONE takes no layout space, unlike INVISIBLE.
     */
    fun gone(view: View) {
        view.visibility = View.GONE
    }

    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }

    /** Gives the view a solid background in the colour, its corners rounded as the token says. */
    fun setBackground(view: View, borderRadius: DyteBorderRadiusToken, color: Int) {
        view.background = GradientDrawable().apply {
            setColor(color)
            // Uses the smallest size. With the 4 dp base that is 4 × density, so 12 px at density
            // 3.
            cornerRadius = borderRadius.getRadius(DyteBorderRadiusToken.BorderRadiusSize.ONE, view.getDisplayDensity())
        }
    }

    /**
     * Lets a view tell whether XML set a background before it applies a token colour.
     */
    fun isBackgroundAttributeSet(attributes: TypedArray, index: Int): Boolean = attributes.hasValue(index)

    fun isTextColorAttributeSet(attributes: TypedArray, index: Int): Boolean = attributes.hasValue(index)

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation
}

/**
 * Pixels per dp, for example 2.0 on a display twice the baseline density.
 */
fun View.getDisplayDensity(): Float = resources.displayMetrics.density
