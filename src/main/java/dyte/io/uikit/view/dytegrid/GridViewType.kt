package dyte.io.uikit.view.dytegrid

/** A tile's size as a share of the list that holds it: its width and its height divided by these. */
enum class GridViewType(val widthParts: Int, val heightParts: Int) {
    FullWidthFullHeight(1, 1),
    FullWidthHalfHeight(1, 2),
    HalfWidthFullHeight(2, 1),
    HalfWidthHalfHeight(2, 2),
    HalfWidthThirdHeight(2, 3),
    ThirdWidthFullHeight(3, 1),
    ThirdWidthHalfHeight(3, 2),
    ThirdWidthThirdHeight(3, 3)
}
