/*
 * Connects the chat view to the meeting's chat client. onViewCreated finds the views, fills the
 * list from meeting.chat.getMessages() and then registers a listener whose updates go through
 * refreshMessages; onDestroyView removes that listener. The text, image and file send paths each
 * read privateTarget at the moment they send, so a new DyteUIKit.chatTarget applies to the next
 * send without rebinding anything. Send failures from any path end in showError.
 */
package dyte.io.uikit.screens.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.chat.participantselector.DyteParticipantSelectorPlank
import dyte.io.uikit.utils.ViewUtils
import io.evbenor.core.DyteError
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * The chat: its messages, a text input with a length counter, image and file uploads, and a
 * participant selector. The chat writes to everyone, or privately to the participant last picked
 * in the selector (DyteUIKit.chatTarget), and then shows only the messages between the two.
 */
class DyteChatFragment : Fragment() {
    /**
     * Public and assigned in onViewCreated, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var labelCharLimit: TextView
    /**
     * Resolved on first use and then cached for this fragment, so DyteUIKitBuilder.build must have
     * run by then, or the lateinit dyteUIKit behind DyteUIKitBuilder.meeting throws.
     */
    val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }

    private lateinit var selectorButton: Button
    private lateinit var messageEditText: EditText
    private lateinit var imageButton: View
    private lateinit var fileButton: View

    /**
     * Lives with the fragment instance, not the view, so a recreated view reattaches the same
     * adapter. The download action opens the link through ACTION_VIEW and ignores the file name.
     */
    private val adapter = ChatMessageListAdapter(
        onImageClick = { startActivity(DyteImageViewerActivity.getIntent(requireContext(), it)) },
        onDownloadFileClick = { link, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    )

    /**
     * Property initializers run while the fragment is constructed, which meets the rule that
     * launchers are registered before the fragment starts. GetContent gives null when the user
     * backs out of the picker, and then nothing is sent.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The target is read when the picked file comes back, not when the picker opened, so a
        // target change in between decides the recipient.
        val target = privateTarget
        if (target == null) meeting.chat.sendImageMessage(uri, RoomImageMessageResultHandler(::showError))
        else meeting.chat.sendImageMessage(uri, listOf(target.userId), PrivateImageMessageResultHandler(::showError))
    }

    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        val target = privateTarget
        if (target == null) meeting.chat.sendFileMessage(uri, RoomFileMessageResultHandler(::showError))
        else meeting.chat.sendFileMessage(uri, listOf(target.userId), PrivateFileMessageResultHandler(::showError))
    }

    /**
     * Held in a field so onDestroyView can remove the same instance that onViewCreated added.
     */
    private val chatEventsListener = object : DyteChatEventsListener {
        override fun onChatUpdates(messages: List<DyteChatMessage>) = refreshMessages(messages)
    }

    /** Whom the chat writes to privately; null while it writes to everyone. */
    private val privateTarget: DyteJoinedMeetingParticipant?
        get() = DyteUIKitBuilder.dyteUIKit.chatTarget?.participant

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dyte_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        labelCharLimit = view.findViewById(R.id.labelCharLimit)
        selectorButton = view.findViewById(R.id.btnChatSelector)
        messageEditText = view.findViewById(R.id.etChatMessage)
        imageButton = view.findViewById(R.id.btnChatImage)
        fileButton = view.findViewById(R.id.btnChatFile)

        // stackFromEnd anchors a short list at the bottom, next to the input, instead of at the
        // top.
        view.findViewById<RecyclerView>(R.id.rvChatMessages).also {
            it.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
            it.adapter = adapter
        }
        messageEditText.addTextChangedListener(CharLimitTextWatcher(meeting.chat.getCharacterLimit(), this))
        view.findViewById<View>(R.id.btnChatSend).setOnClickListener { sendText() }
        imageButton.setOnClickListener { pickImage.launch("image/*") }
        fileButton.setOnClickListener { pickFile.launch("*/*") }
        selectorButton.setOnClickListener { showParticipantSelector() }

        // These two steps use the lateinit views assigned above. The current messages load before
        // the listener is added, so the list is filled even if no update ever arrives.
        setUpMoreOptionsViews()
        refreshNewChatIcon()
        refreshMessages(meeting.chat.getMessages())
        meeting.addChatEventsListener(chatEventsListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this removal, chat updates would keep reaching refreshMessages and the adapter
        // after the view is gone.
        meeting.removeChatEventsListener(chatEventsListener)
    }

    /** Shows [messages] (the public ones) to everyone, or the private messages with the target. */
    fun refreshMessages(messages: List<DyteChatMessage>) {
        val target = privateTarget
        // With no target, the incoming public list is shown as it is. With a target, that list is
        // ignored and the private messages are fetched from the chat client instead.
        adapter.submitList(if (target == null) messages else meeting.chat.getPrivateChatMessages(target))
    }

    /**
     * The uploads show where the user may send files to the current target, the selector where
     * private chat is allowed.
     */
    fun setUpMoreOptionsViews() {
        val permissions = meeting.localUser.permissions
        // Example: with a private target and privateChat.canSendFiles false, both upload buttons
        // are gone even when chat.canSendFiles is true. The result follows the target at call
        // time.
        val canSendFiles = if (privateTarget == null) permissions.chat.canSendFiles else permissions.privateChat.canSendFiles
        listOf(imageButton, fileButton).forEach { if (canSendFiles) ViewUtils.visible(it) else ViewUtils.gone(it) }
        if (permissions.privateChat.canSend) ViewUtils.visible(selectorButton) else ViewUtils.gone(selectorButton)
    }

    /** The selector shows whom the chat writes to. */
    fun refreshNewChatIcon() {
        // With no target, the fallback plank's name is "Everyone", so the button reads "To:
        // Everyone".
        selectorButton.text = "To: ${DyteUIKitBuilder.dyteUIKit.chatTarget?.name ?: DyteParticipantSelectorPlank(null).name}"
    }

    private fun sendText() {
        val target = privateTarget
        // The recipient list is empty for everyone and holds one user id for a private target. The
        // text is cleared only when no error comes back, so a failed message stays in the input.
        val error = meeting.chat.sendTextMessage(messageEditText.text.toString(), listOfNotNull(target?.userId))
        if (error == null) messageEditText.text.clear() else showError(error)
    }

    private fun showParticipantSelector() {
        // Entry 0 is always Everyone, followed by the joined participants minus the local user
        // (matched by id). The dialog index which points into this same list.
        val planks = listOf(DyteParticipantSelectorPlank(null)) +
            meeting.participants.joined.filter { it.id != meeting.localUser.id }.map { DyteParticipantSelectorPlank(it) }
        AlertDialog.Builder(requireContext())
            .setItems(planks.map { it.name }.toTypedArray()) { _, which ->
                ParticipantSelectorCallback(this).invoke(planks[which])
            }
            .show()
    }

    private fun showError(error: DyteError?) {
        // Upload results can arrive after the fragment is detached, and requireContext would then
        // throw, so the isAdded check comes first.
        if (error != null && isAdded) Toast.makeText(requireContext(), error.message, Toast.LENGTH_SHORT).show()
    }
}
