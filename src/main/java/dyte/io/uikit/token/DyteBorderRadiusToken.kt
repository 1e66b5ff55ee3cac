package dyte.io.uikit.token

/** How round the kit's corners are; each size is a multiple of the style's base radius in dp. */
enum class DyteBorderRadiusToken(private val baseDp: Float) {
    Rounded(4f);

    enum class BorderRadiusSize(val factor: Int) { ONE(1), TWO(2), THREE(3) }

    /** The corner radius in pixels for the given size and display density. */
    fun getRadius(size: BorderRadiusSize, density: Float): Float = baseDp * size.factor * density
}
