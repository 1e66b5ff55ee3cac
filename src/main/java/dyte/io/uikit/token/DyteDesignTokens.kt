package dyte.io.uikit.token

/** The kit's theme: its colours and how round its corners are. */
class DyteDesignTokens(
    val colors: DyteColorTokens = DyteColorTokens(),
    val borderRadius: DyteBorderRadiusToken = DyteBorderRadiusToken.Rounded
)
