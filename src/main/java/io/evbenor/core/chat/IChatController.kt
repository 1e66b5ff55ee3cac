package io.evbenor.core.chat

import android.net.Uri
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.chat.models.MessageRateLimit
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.models.DyteJoinedMeetingParticipant

/**
 * Common contract for the chat backends. Text sends report failure as a nullable DyteError, while
 * file and image sends suspend and wrap the outcome in a Result. Each file or image send has both
 * a path overload and a Uri overload.
 */
internal interface IChatController {

    /**
     * List of [DyteChatMessage]
     */
    val messages: List<DyteChatMessage>

    /**
     * List of private [DyteChatMessage]
     */
    val privateChatMessages: List<DyteChatMessage>

    /**
     * List of [ChatChannel]
     */
    val channels: List<ChatChannel>

    /**
     * Private chat messages with the given participant
     * @param participant [DyteJoinedMeetingParticipant]
     *
     * @return List of [DyteChatMessage]
     */
    fun getPrivateChatMessages(participant: DyteJoinedMeetingParticipant): List<DyteChatMessage>

    /**
     * sends message to peers
     * @param message String
     * @param peerIds ids of the receiving peers
     *
     * @return [DyteError]
     */
    fun sendMessageToPeers(message: String, peerIds: List<String>): DyteError?

    /**
     * sends File to peers
     * @param filePath String (File Path)
     * @param peerIds ids of the receiving peers
     *
     * @return [Result] with [DyteError] on failure
     */
    suspend fun sendFileMessageToPeers(filePath: String, peerIds: List<String>): Result<Unit, DyteError>

    /**
     * sends File to peers
     * @param fileUri Uri (File Uri)
     * @param peerIds ids of the receiving peers
     *
     * @return [Result] with [DyteError] on failure
     */
    suspend fun sendFileMessageToPeers(fileUri: Uri, peerIds: List<String>): Result<Unit, DyteError>

    /**
     * sends Image to peers
     * @param imagePath String (Image Path)
     * @param peerIds ids of the receiving peers
     *
     * @return [Result] with [DyteError] on failure
     */
    suspend fun sendImageMessageToPeers(imagePath: String, peerIds: List<String>): Result<Unit, DyteError>

    /**
     * sends Image to peers
     * @param imageUri Uri (Image Uri)
     * @param peerIds ids of the receiving peers
     *
     * @return [Result] with [DyteError] on failure
     */
    suspend fun sendImageMessageToPeers(imageUri: Uri, peerIds: List<String>): Result<Unit, DyteError>

    /**
     * Sets Character Limit for the meeting.
     *
     * @param characterLimit
     *
     */
    fun setCharacterLimit(characterLimit: Int): DyteError?

    /**
     * Set rate limit for the meeting.
     *
     * @param maxMessages
     * @param intervalInSeconds
     *
     */
    fun setRateLimit(maxMessages: Int, intervalInSeconds: Long): DyteError?

    fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long
    ): DyteError?
    val messageRateLimit: MessageRateLimit

    val characterLimit: Int

    /**
     * Sets the room UUID
     * @param uuid String
     *
     */
    fun setRoomUUID(uuid: String)

    /**
     * Function to load chat messages.
     *
     */
    suspend fun loadChatMessages()

    /**
     * Failures here are reported as a plain String, unlike the DyteError used by the send methods.
     */
    suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
        channelId: String?,
    ): Result<GetMessagesResult, String>
}
