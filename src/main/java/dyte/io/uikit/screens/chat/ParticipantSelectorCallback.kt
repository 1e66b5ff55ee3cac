/*
 * Runs when a chat target is picked. It switches the UI kit's chat mode to the chosen plank,
 * reloads the fragment's messages from the meeting chat, and refreshes its options and new-chat
 * icon.
 */
package dyte.io.uikit.screens.chat

import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.screens.chat.participantselector.DyteParticipantSelectorPlank

internal class ParticipantSelectorCallback(
    private val chatFragment: DyteChatFragment
) : (DyteParticipantSelectorPlank) -> Unit {
    override fun invoke(dyteParticipantSelectorPlank: DyteParticipantSelectorPlank) {
        DyteUIKitBuilder.dyteUIKit.setChatMode(dyteParticipantSelectorPlank)
        chatFragment.refreshMessages(chatFragment.meeting.chat.getMessages())
        chatFragment.setUpMoreOptionsViews()
        chatFragment.refreshNewChatIcon()
    }
}
