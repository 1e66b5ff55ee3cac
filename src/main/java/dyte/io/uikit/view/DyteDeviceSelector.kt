/*
 * Abstract base for device pickers that inflates a label and a spinner from one layout. The label
 * text comes from the dyte_ds_label attribute, and subclasses fill the spinner in activate from a
 * DyteSelfParticipant. applyDesignTokens builds enabled and disabled variants of the spinner
 * background and the label colour. disableLabel switches the label to its disabled look.
 */
package dyte.io.uikit.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.graphics.drawable.StateListDrawableCompat
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.utils.getDisplayDensity

import io.evbenor.core.models.DyteSelfParticipant

abstract class DyteDeviceSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {
  var spinner: AppCompatSpinner
  var labelTv: TextView

  /**
   * The layout is inflated into this view before findViewById, so both children exist when they
   * are assigned. The label is null when the attribute is absent, and the TypedArray is recycled
   * even if reading fails.
   */
  init {
    val typedArray =
        context.obtainStyledAttributes(
            attrs,
            R.styleable.DyteDeviceSelector,
            defStyle,
            0
        )
    LayoutInflater.from(context).inflate(R.layout.dyte_device_selector, this, true)

    spinner = findViewById(R.id.spinner)
    labelTv = findViewById(R.id.dyte_ds_label)
    labelTv.text =
        try {
          typedArray.getString(R.styleable.DyteDeviceSelector_dyte_ds_label)
        } finally {
          typedArray.recycle()
        }
  }

  private fun createSpinnerBackground(
      view: View,
      designTokens: DyteDesignTokens
  ): Drawable {
    // A state list uses the first entry that matches. The disabled state must therefore come
    // before the WILD_CARD default, or it would never be chosen. Alpha 128 makes the disabled fill
    // about half transparent.
    return StateListDrawableCompat().apply {
      val cornerRadiusOne =
          designTokens.borderRadius.getRadius(DyteBorderRadiusToken.BorderRadiusSize.ONE, view.getDisplayDensity()).toFloat()

      addState(
          intArrayOf(-android.R.attr.state_enabled),
          GradientDrawable().apply {
            setColor(ColorUtils.setAlphaComponent(designTokens.colors.background.shade600, 128))
            cornerRadius = cornerRadiusOne
          }
      )

      addState(
          StateSet.WILD_CARD,
          GradientDrawable().apply {
            setColor(designTokens.colors.background.shade900)
            cornerRadius = cornerRadiusOne
          }
      )
    }
  }

  /**
   * States and colours pair by index: disabled gets half-alpha shade600, and every other state
   * gets shade800.
   */
  private fun getSpinnerLabelTextColors(designTokens: DyteDesignTokens): ColorStateList {
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), StateSet.WILD_CARD)

    val colors =
        intArrayOf(
            ColorUtils.setAlphaComponent(designTokens.colors.text.onBackground.shade600, 128),
            designTokens.colors.text.onBackground.shade800
        )

    return ColorStateList(states, colors)
  }

  @Suppress("UnusedParameter")
  abstract fun activate(localUser: DyteSelfParticipant)

  /**
   * disableLabel relies on these state-dependent colours to show the label as disabled.
   */
  fun applyDesignTokens(designTokens: DyteDesignTokens) {
    getSpinnerLabelTextColors(designTokens).also(labelTv::setTextColor)
    spinner.background = createSpinnerBackground(spinner, designTokens)
  }

  /**
   * Only the label is disabled; the spinner stays enabled and selectable.
   */
  fun disableLabel() {
    labelTv.isEnabled = false
  }
}
