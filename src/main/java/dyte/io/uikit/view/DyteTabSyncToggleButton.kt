/*
 * Renders a rounded text pill with a sync label and an end icon that reflects the view's activated
 * state. The background is a state list: its green entry is shown while the view is activated, and
 * the video-background entry is shown otherwise. setActivated picks the icon and its tint on each
 * change, using the shared tokens value. applyDesignTokens writes that shared value, so later
 * setActivated calls, and any other code reading tokens, use the tokens given here.
 */
package dyte.io.uikit.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet

import androidx.appcompat.graphics.drawable.StateListDrawableCompat
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens

class DyteTabSyncToggleButton : AppCompatTextView {

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  ) {
    init()
  }

  private fun createBackgroundDrawable(designTokens: DyteDesignTokens): Drawable {
    // Entries are matched in the order they are added, so the activated entry must be added before
    // the WILD_CARD one, which matches every state.
    val states = StateListDrawableCompat()
    // activated state - use the success colour
    val checkedDrawable = GradientDrawable()
    checkedDrawable.setColor(designTokens.colors.status.success)
    checkedDrawable.cornerRadius = 15f
    states.addState(intArrayOf(android.R.attr.state_activated), checkedDrawable)
    // any other state
    val uncheckedDrawable = GradientDrawable()
    uncheckedDrawable.setColor(designTokens.colors.videoBackground)
    uncheckedDrawable.cornerRadius = 15f
    states.addState(StateSet.WILD_CARD, uncheckedDrawable)
    return states
  }

  private fun init() {
    // set the icon depending on the state of the switch
    isActivated = true
    text = context.getString(R.string.dyte_sync_button_label)
    setTypeface(Typeface.DEFAULT)
    // add padding to the switch
    setPadding(20, 10, 20, 10)
    // set the background drawable and text colour
    applyDesignTokens(tokens)
  }

  fun applyDesignTokens(designTokens: DyteDesignTokens) {
    // Assigns the shared value, not a field of this view.
    tokens = designTokens
    background = createBackgroundDrawable(designTokens)
    setTextColor(designTokens.colors.text.onBackground.shade1000)
  }

  /**
   * When activated, the icon is ic_sync in the onBackground shade; otherwise it is ic_sync_off in
   * the danger colour.
   */
  override fun setActivated(activated: Boolean) {
    super.setActivated(activated)

    val designTokens = tokens

    // Get the icon tint depending on the state of the switch
    val textColor = if (activated) {
      designTokens.colors.text.onBackground.shade1000
    } else {
      designTokens.colors.status.danger
    }

    // Update the drawables.
    val (iconRes) = if (activated) {
      intArrayOf(R.drawable.ic_sync)
    } else {
      intArrayOf(R.drawable.ic_sync_off)
    }

    val newEndDrawable = requireNotNull(
      ContextCompat.getDrawable(context, iconRes)
    )

    // The colour chosen above tints only the icon; the label keeps the colour set in
    // applyDesignTokens.
    DrawableCompat.setTint(newEndDrawable, textColor)

    setCompoundDrawablesWithIntrinsicBounds(null, null, newEndDrawable, null)
    // add padding for the picture
    compoundDrawablePadding = 10

  }

}
