/*
 * Draws a rounded tag with a leading plugin icon, where selection is shown only by the background
 * colour: brand shade500 when selected, background shade900 when not. refresh rebuilds the whole
 * look from the tokens it is given, while setSelected and the public setUnSelected read the shared
 * tokens value. Subclasses can override refresh to restyle the tag.
 */
package dyte.io.uikit.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens

open class DyteTagTextView : AppCompatTextView {

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context, attrs, defStyle
  ) {
    init()
  }

  fun init() {
    refresh(tokens)
  }

  /**
   * Always ends in the unselected look, so a tag that was selected shows as unselected after a
   * refresh.
   */
  open fun refresh(uiTokens: DyteDesignTokens) {

    val background = GradientDrawable().apply {
      setColor(uiTokens.colors.background.shade900)
      cornerRadius = 15f
    }
    setPadding(20, 10, 20, 10) // add padding to the text
    setBackground(background)

    // requireNotNull throws if the drawable cannot be loaded, rather than leaving the tag without
    // its icon.
    val newEndDrawable = requireNotNull(
      ContextCompat.getDrawable(context, R.drawable.ic_plugin_24)
    )
    DrawableCompat.setTint(newEndDrawable, uiTokens.colors.text.onBackground.shade1000)
    setCompoundDrawablesWithIntrinsicBounds(newEndDrawable, null, null, null)
    compoundDrawablePadding = 10
    setTextColor(uiTokens.colors.text.onBackground.shade1000)
    setTypeface(Typeface.DEFAULT)
    // Replaces the background set above with the unselected one coloured from uiTokens.
    setUnSelected(uiTokens)

  }

  /**
   * Colours come from the shared tokens, not the ones last passed to refresh, so the two can
   * differ if refresh was given other tokens.
   */
  fun setSelected() {
    val background = GradientDrawable().also {
      it.setColor(tokens.colors.brand.shade500)
      it.cornerRadius = 15f
    }
    setPadding(20, 10, 20, 10) // add padding to the text
    setBackground(background)
  }

  /**
   * Public form that uses the shared tokens.
   */
  fun setUnSelected() {
    setUnSelected(tokens)
  }

  private fun setUnSelected(uiTokens: DyteDesignTokens) {
    val background = GradientDrawable().also {
      it.setColor(uiTokens.colors.background.shade900)
      it.cornerRadius = 15f
    }
    setPadding(20, 10, 20, 10) // add padding to the text
    setBackground(background)
  }

}
