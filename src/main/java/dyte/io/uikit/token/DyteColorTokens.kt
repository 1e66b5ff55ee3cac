package dyte.io.uikit.token

import android.graphics.Color

/** Colours as ARGB ints; the defaults are the SDK's default palette (DyteDesignToken, v1 presets). */
class DyteColorTokens(
    val brand: BrandColor = BrandColor(),
    val background: BackgroundColor = BackgroundColor(),
    val text: TextColor = TextColor(),
    val status: StatusColor = StatusColor(),
    val videoBackground: Int = Color.parseColor("#1A1A1A")
) {
    class BrandColor(val shade500: Int = Color.parseColor("#2160FD"))

    class BackgroundColor(
        val shade600: Int = Color.parseColor("#666666"),
        val shade900: Int = Color.parseColor("#1A1A1A"),
        val shade1000: Int = Color.parseColor("#080808")
    )

    class TextColor(val onBackground: OnBackground = OnBackground())

    /** Text on the background: white, fading from shade1000 (opaque) to shade600. */
    class OnBackground(
        val shade600: Int = Color.parseColor("#66FFFFFF"),
        val shade700: Int = Color.parseColor("#99FFFFFF"),
        val shade800: Int = Color.parseColor("#B3FFFFFF"),
        val shade900: Int = Color.parseColor("#CCFFFFFF"),
        val shade1000: Int = Color.parseColor("#FFFFFFFF")
    )

    class StatusColor(
        val danger: Int = Color.parseColor("#FF2D2D"),
        val success: Int = Color.parseColor("#62A504"),
        val warning: Int = Color.parseColor("#FFCD07")
    )
}
