/*
 * A checkbox styled from the design tokens. Every constructor applies the shared tokens, and
 * refresh can apply a different token set later.
 */
package dyte.io.uikit.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatCheckBox

import dyte.io.uikit.designtokens.TokenRepo
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens

class DyteCheckBox : AppCompatCheckBox {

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

  fun init() {
    refresh(tokens)
  }

  /**
   * Tints the box with the brand colour in every state. Clearing transformationMethod shows the
   * label text exactly as set.
   */
  fun refresh(uiTokens: DyteDesignTokens) {
    buttonTintList = ColorStateList.valueOf(uiTokens.colors.brand.shade500)

    setTextColor(uiTokens.colors.text.onBackground.shade1000)
    textSize = TokenRepo.fontSizeRepo.getFontSize()
    transformationMethod = null
  }
}
