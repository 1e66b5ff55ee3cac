package dyte.io.uikit.screens.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R

/**
 * The chat sheet; its layout holds DyteChatFragment. What arrived while it was open counts as
 * read, so closing it clears the options sheet's chat dot.
 */
class DyteChatBottomSheet : BottomSheetDialogFragment() {
    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_dyte_chat, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        DyteUIKitBuilder.dyteUIKit.resetNewChat()
    }
}
