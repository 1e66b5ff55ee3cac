package io.evbenor.core.feat

import android.net.Uri
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.ChatChannelUpdateParams
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.chat.models.MessageRateLimit
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteParticipant
import kotlin.DeprecationLevel.WARNING
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Public chat facade over chatController. Reads block the caller, sends are launched on
 * serialScope, and callback results are delivered on the main dispatcher. chatChannelController is
 * null when the meeting has no channel support, and every channel call checks for that.
 */
class DyteChat internal constructor(
    internal val chatController: BaseChatController,
    internal val chatChannelController: ChatChannelController?,
    private val serialScope: CoroutineScope
) : PublicAPIEmitter<DyteChatEventsListener>() {

    /**
     * Main-dispatcher scope used only to post send-result callbacks, so onResult in
     * sendImageMessage/sendFileMessage runs on the main thread.
     */
    private val clientResultScope = MainScope()

    override val emitterSuperClass: BaseChatController = chatController

    /** Fetches a List containing the full set of [DyteChatMessage] sent/received in a meeting. */
    fun getMessages() = runBlocking(serialScope.coroutineContext) {
        chatController.messages
    }

    /** Fetches a List containing the private [DyteChatMessage] sent/received in a meeting. */
    fun getPrivateChatMessages() = runBlocking(serialScope.coroutineContext) {
        chatController.privateChatMessages
    }

    /** Fetches a List containing the [ChatChannel] of the meeting, or an empty list if the meeting has no channels. */
    fun getChannels() = runBlocking(serialScope.coroutineContext) { chatChannelController?.getChannels() ?: emptyList() }

    /**
     * Returns the character limit for a chat message
     */
    fun getCharacterLimit(): Int {
        return chatController.characterLimit
    }

    fun getMessageRateLimit(): MessageRateLimit? {
        return chatController.messageRateLimit
    }

    /**
     * Returns a list of private messages sent between localUser and the participant specified.
     * @param participant The participant for whom private messages are being retrieved.
     * @return A list of private chat messages between localUser and the specified participant.
     * @see [DyteChat.getPrivateChatMessages]
     */
    fun getPrivateChatMessages(participant: DyteJoinedMeetingParticipant): List<DyteChatMessage> {
        return chatController.getPrivateChatMessages(participant)
    }

    /**
     * Converts the list of [DyteChatMessage] obtained from [getMessages] to a List of Map<String, Any> objects.
     *
     * @return A List of Map<String, Any> objects representing the chat messages in the room.
     */
    fun toMap(): List<Map<String, Any?>> {
        // Goes through the blocking getMessages(), so this also blocks the caller until the read
        // completes.
        return getMessages().map { encodeDyteChatMessage(it) }
    }

    /** Send a text message to all [DyteJoinedMeetingParticipant] in the meeting
     *
     * @param [message] The message to be sent
     *
     * @return Error if the message could not be sent */
    @Throws(IllegalStateException::class, IllegalArgumentException::class)
    fun sendTextMessage(message: String) = sendTextMessage(message, emptyList())

    /** Send a text message to all specified [peerIds] in the meeting
     *
     * @param [message] The message to be sent
     * @param [peerIds] List of all participants to send the message to
     *
     * @return Error if the message could not be sent */

    fun sendTextMessage(message: String, peerIds: List<String>) = chatController.sendMessageToPeers(
        message, peerIds
    )

    /** Send a file message to all [DyteJoinedMeetingParticipant] in the meeting
     *
     * @param [filePath] The path of the file to be sent
     */
    @Deprecated(
        message = "Sending a file message no longer needs fileName parameter. This method will be removed in next version of the SDK.",
        replaceWith = ReplaceWith("sendFileMessage(fileUri: Uri)")
    )
    /**
     * fileName is ignored. An empty peer list means the file goes to every participant, as with
     * the other empty-list overloads.
     */
    fun sendFileMessage(
        filePath: String, fileName: String
    ) {
        serialScope.launch {
            chatController.sendFileMessageToPeers(filePath, emptyList())
        }
    }

    /** Send an image message to all [DyteJoinedMeetingParticipant] in the meeting
     *
     * @param [filePath] The path of the Image to be sent
     */
    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path and name instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, onResult)")
    )
    fun sendImageMessage(
        filePath: String, fileName: String
    ) {
        // fileName is dropped. This resolves to the (String, List<String>) overload, which sends
        // to everyone.
        sendImageMessage(filePath, emptyList())
    }

    /** Send an image message to all specified [peerIds] in the meeting
     *
     * @param [filePath] The path of the Image to be sent
     * @param [peerIds] List of all participants to send the message to
     */
    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path and name instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, peerIds, onResult)")
    )
    fun sendImageMessage(
        filePath: String, fileName: String, peerIds: List<String>
    ) {
        // Fire-and-forget: the controller's result is discarded, so failures are not reported to
        // the caller. fileName is unused.
        serialScope.launch {
            chatController.sendImageMessageToPeers(filePath, peerIds)
        }
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors. Use the new version with a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, onResult)")
    )
    fun sendImageMessage(imageUri: Uri) {
        // Delegates with an empty peer list, which sends to every participant.
        sendImageMessage(imageUri, emptyList())
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors. Use the new version with a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, peerIds, onResult)")
    )
    fun sendImageMessage(imageUri: Uri, peerIds: List<String>) {
        serialScope.launch {
            chatController.sendImageMessageToPeers(imageUri, peerIds)
        }
    }

    /**
     * Same as the peerIds overload with an empty list, so the image goes to everyone and onResult
     * runs on the main thread.
     */
    fun sendImageMessage(imageUri: Uri, onResult: (DyteError?) -> Unit) {
        sendImageMessage(imageUri, emptyList(), onResult)
    }

    fun sendImageMessage(
        imageUri: Uri, peerIds: List<String>, onResult: (DyteError?) -> Unit
    ) {
        serialScope.launch {
            // The send runs on serialScope, but the callback is posted to clientResultScope rather
            // than awaited. The serial coroutine therefore finishes without waiting for onResult,
            // unlike the channel methods below, which use withContext(Dispatchers.Main).
            when (val res = chatController.sendImageMessageToPeers(imageUri, peerIds)) {
                is Result.Success -> clientResultScope.launch {
                    onResult(null)
                }

                is Result.Failure -> clientResultScope.launch {
                    onResult(res.value)
                }
            }
        }
    }

    /**
     * @param [imagePath] Abs Path of the Image to be sent
     * @see [DyteChat.sendImageMessage]
     */
    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, onResult)")
    )
    fun sendImageMessage(imagePath: String) {
        sendImageMessage(imagePath, emptyList())
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendImageMessage(imageUri, peerIds, onResult)")
    )
    fun sendImageMessage(imagePath: String, peerIds: List<String>) {
        serialScope.launch {
            chatController.sendImageMessageToPeers(imagePath, peerIds)
        }
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors. Use the new version with a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendFileMessage(fileUri, onResult)")
    )
    fun sendFileMessage(fileUri: Uri) {
        sendFileMessage(fileUri, emptyList())
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors. Use the new version with a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendFileMessage(fileUri, peerIds, onResult)")
    )
    fun sendFileMessage(fileUri: Uri, peerIds: List<String>) {
        serialScope.launch {
            chatController.sendFileMessageToPeers(fileUri, peerIds)
        }
    }

    /**
     * Same as the peerIds overload with an empty list. onResult receives null on success and the
     * DyteError on failure.
     */
    fun sendFileMessage(fileUri: Uri, onResult: (DyteError?) -> Unit) {
        sendFileMessage(fileUri, emptyList(), onResult)
    }

    fun sendFileMessage(
        fileUri: Uri, peerIds: List<String>, onResult: (DyteError?) -> Unit
    ) {
        serialScope.launch {
            // Mirrors sendImageMessage. Success maps to onResult(null) and Failure to onResult
            // with the error, both posted to the main thread.
            when (val res = chatController.sendFileMessageToPeers(fileUri, peerIds)) {
                is Result.Success -> clientResultScope.launch {
                    onResult(null)
                }

                is Result.Failure -> clientResultScope.launch {
                    onResult(res.value)
                }
            }
        }
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendFileMessage(fileUri, onResult)")
    )
    fun sendFileMessage(filePath: String) {
        sendFileMessage(filePath, emptyList())
    }

    @Deprecated(
        level = WARNING,
        message = "This method is deprecated as it does not return errors and takes a file path instead of a URI. Use the new version with a URI and a callback to handle errors more effectively.",
        replaceWith = ReplaceWith("sendFileMessage(fileUri, peerIds, onResult)")
    )
    fun sendFileMessage(filePath: String, peerIds: List<String>) {
        serialScope.launch {
            chatController.sendFileMessageToPeers(filePath, peerIds)
        }
    }

    fun createChannel(
        name: String,
        memberIds: List<String>,
        displayPictureUrl: String?,
        visibility: ChatChannel.ChannelVisibility,
        isDirectMessage: Boolean,
        onResult: (
            ChatChannel?, String?
        ) -> Unit,
    ) {
        // With no channel controller, onResult is called synchronously on the caller's thread, not
        // on the main dispatcher as in the launched path.
        val chatChannelController = chatChannelController ?: return onResult(null, "meeting not of type CHAT")
        serialScope.launch {
            val res = chatChannelController.createChannel(name, memberIds, displayPictureUrl, visibility, isDirectMessage)
            // withContext suspends the serialScope coroutine until onResult returns on the main
            // thread. A slow callback therefore holds up this coroutine.
            withContext(Dispatchers.Main) {
                when (res) {
                    is Result.Success -> {
                        // Both halves of the success pair are forwarded unchanged.
                        onResult(res.value.first, res.value.second)
                    }

                    is Result.Failure -> {
                        onResult(null, res.value)
                    }
                }
            }
        }
    }

    fun updateChannel(
        channelId: String,
        channelUpdateParams: ChatChannelUpdateParams,
        onResult: (ChatChannel?, String?) -> Unit,
    ) {
        // Same null-controller short-circuit as createChannel, so the error callback fires
        // synchronously on the caller's thread.
        val chatChannelController = chatChannelController ?: return onResult(null, "meeting not of type CHAT")
        serialScope.launch {
            val res = chatChannelController.updateChannel(channelId, channelUpdateParams)
            withContext(Dispatchers.Main) {
                when (res) {
                    is Result.Success -> {
                        onResult(res.value.first, res.value.second)
                    }

                    is Result.Failure -> {
                        onResult(null, res.value)
                    }
                }
            }
        }
    }

    fun getChannelMembers(
        channelId: String,
        onResult: (List<DyteParticipant>?, String?) -> Unit,
    ) {
        // Same null-controller short-circuit as createChannel.
        val chatChannelController = chatChannelController ?: return onResult(null, "meeting not of type CHAT")
        serialScope.launch {
            val res = chatChannelController.getChannelMembers(channelId)
            withContext(Dispatchers.Main) {
                when (res) {
                    is Result.Success -> {
                        onResult(res.value.first, res.value.second)
                    }

                    is Result.Failure -> {
                        onResult(null, res.value)
                    }
                }
            }
        }
    }

    /**
     * @param timestamp the timestamp to start getting messages from
     * @param size how many messages to retrieve
     * @param offset messages to skip, defaults to 0
     * @param reversed set to true to retrieve messages in descending order of time and vice versa
     * @param channelId id of channel to get messages from, defaults to null
     * @param onResult called on the main thread with the result or an error message
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean,
        channelId: String? = null,
        onResult: (GetMessagesResult?, String?) -> Unit,
    ) {
        serialScope.launch {
            // offset and channelId are passed through unchanged. A null channelId is forwarded
            // as-is.
            val res = chatController.getMessagesPaginated(timestamp, size, offset, reversed, channelId)
            withContext(Dispatchers.Main) {
                when (res) {
                    is Result.Success -> {
                        // On success, the result goes to onResult with no error. On failure, the
                        // result is null and the error string is passed.
                        onResult(res.value, null)
                    }

                    is Result.Failure -> {
                        onResult(null, res.value)
                    }
                }
            }
        }
    }

    fun sendTextMessageToChannel(channelId: String, message: String) {
        // With no channel controller the call returns silently, and nothing tells the caller the
        // message was not sent.
        val chatChannelController = chatChannelController ?: return
        serialScope.launch {
            chatChannelController.sendTextMessageToChannel(channelId, message)
        }
    }

    fun sendImageMessageToChannel(channelId: String, imageUri: Uri) {
        // Silent no-op when the meeting has no channel controller, as in sendTextMessageToChannel.
        val chatChannelController = chatChannelController ?: return
        serialScope.launch {
            chatChannelController.sendImageMessageToChannel(channelId, imageUri)
        }
    }

    fun sendFileMessageToChannel(channelId: String, fileUri: Uri) {
        // Silent no-op when the meeting has no channel controller.
        val chatChannelController = chatChannelController ?: return
        serialScope.launch {
            chatChannelController.sendFileMessageToChannel(channelId, fileUri)
        }
    }

    /**
     * Sets the character limit for message sending.
     * @param characterLimit the maximum number of characters allowed for a message.
     * @return the error returned by the chat controller, if any.
     */
    fun setCharacterLimit(characterLimit: Int): DyteError? {
        // Runs synchronously on the caller's thread, not on serialScope. A non-null return is the
        // controller's rejection.
        return chatController.setCharacterLimit(characterLimit)
    }

    /**
     * Sets the message rate limit with the specified parameters.
     *
     * @param maxMessages The maximum number of messages allowed within the given interval.
     * @param intervalInSeconds The duration of the interval within which the maxMessages limit is applied.
     * @param cooldownInSeconds The cooldown period after reaching the limit before resuming messages.
     */
    private fun setMessageRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long,
    ): DyteError? {
        // The three-argument variant that also passes a cooldown. It is private, so callers can
        // only use the two-argument form.
        return chatController.setRateLimit(maxMessages, intervalInSeconds, cooldownInSeconds)
    }

    /**
     * Synchronous on the caller's thread. It returns the controller's error, or null on success.
     */
    fun setMessageRateLimit(maxMessages: Int, intervalInSeconds: Long): DyteError? {
        return chatController.setRateLimit(maxMessages, intervalInSeconds)
    }
}
