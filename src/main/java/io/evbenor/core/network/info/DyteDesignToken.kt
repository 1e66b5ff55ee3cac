/*
 * Builds the theme (border radius, border width and colour palette) for a participant's UI from
 * either of two preset formats. The v1 builder never reads its argument and returns equal fixed
 * tokens on each call. The v2 builder passes the preset's own design tokens through unchanged.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.BorderRadiusType
import io.evbenor.core.network.models.BorderWidthType
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetDesignColors

data class DyteDesignToken(
    val borderRadius: BorderRadiusType,
    val borderWidth: BorderWidthType,
    val colors: UserPresetDesignColors
) {

    companion object {
        // v1 presets carry no design tokens, so a fixed default theme is used
        internal fun getDesignTokenFromV1(userPresetData: UserPresetDataWrapper): DyteDesignToken {
            // The two maps are shade palettes keyed by strings from "300" to "1000". The six
            // single colour strings that follow fill the constructor's parameters by position, so
            // reordering them changes which slot each colour fills.
            val designTokens: DyteDesignToken = DyteDesignToken(
                BorderRadiusType.ROUNDED,
                BorderWidthType.THIN,
                UserPresetDesignColors(
                    mapOf(
                        Pair("300", "#497CFD"),
                        Pair("400", "#356EFD"),
                        Pair("500", "#2160FD"),
                        Pair("600", "#0D51FD"),
                        Pair("700", "#0246FD")
                    ),
                    mapOf(
                        Pair("600", "#666666"),
                        Pair("700", "#4C4C4C"),
                        Pair("800", "#333333"),
                        Pair("900", "#1A1A1A"),
                        Pair("1000", "#080808")
                    ),
                    "#FF2D2D",
                    "#FFFFFFFF",
                    "#FF111111",
                    "#62A504",
                    "#1A1A1A",
                    "#FFCD07"
                )
            )

            return designTokens
        }

        /**
         * Nothing is validated or copied, so the returned token holds the same colours object that
         * the preset holds.
         */
        internal fun getDesignTokenFromV2(participantPreset: ParticipantPreset): DyteDesignToken {
            return DyteDesignToken(
                participantPreset.ui.designTokens.borderRadius,
                participantPreset.ui.designTokens.borderWidth,
                participantPreset.ui.designTokens.colors
            )
        }
    }
}
