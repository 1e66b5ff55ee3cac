/*
 * Keeps the meeting's chat messages in one in-memory list and checks every outgoing text, file and
 * image send before subclasses put it on the wire through the abstract socket methods. Incoming
 * history goes through getChatMessages and handleMultipleMessages, which replace the whole list.
 * Single messages go through handleMessage, which appends. Both notify listeners with emitEvent.
 * Sends run the same gates in a fixed order (permission, rate limit, then input checks), and files
 * and images are uploaded through ChatFileUploader before the returned location is sent.
 * Rate-limit resets are collected in the given scope from construction, and reach listeners only
 * while self is in the room.
 */
package io.evbenor.core.chat

import android.net.Uri
import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.models.ChatChannel
import io.evbenor.core.chat.models.MessageRateLimit
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.PlatformFile
import io.evbenor.core.plugins.PluginChatSender
import io.evbenor.core.utils.TextUtils
import io.evbenor.core.utils.WriteHeavyMutableList
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Public sends are gated by selfParticipant.permissions, while private sends (non-empty peerIds)
 * are gated only by the two constructor flags canSendPrivateChatText and canSendPrivateChatFile.
 */
internal abstract class BaseChatController(
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    internal val selfParticipant: DyteSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,

    private val chatFileUploader: ChatFileUploader,
    private val messageRateLimiter: MessageRateLimiter,
    protected val scope: CoroutineScope,

    ) : EventEmitter<DyteChatEventsListener>(), IChatController, PluginChatSender {

    private var roomUUID: String? = null

    companion object {
        /**
         * This value is both the starting limit and the upper bound accepted by setCharacterLimit,
         * and it is also what -1 maps to.
         */
        private const val DEFAULT_CHARACTER_LIMIT = 2000

        /**
         * file.mimeType is compared for an exact match, so any other value is rejected before any
         * upload starts.
         */
        private val ACCEPTED_IMAGE_TYPES = listOf("image/jpeg", "image/png")
    }

    /**
     * It starts at 2000 and changes only through setCharacterLimit, so it always stays within
     * 1..2000.
     */
    private var _characterLimit = DEFAULT_CHARACTER_LIMIT

    override val characterLimit: Int
        get() = _characterLimit

    /**
     * This is read from the limiter on every access, so it reflects the latest setRateLimit call.
     */
    override val messageRateLimit: MessageRateLimit
        get() = messageRateLimiter.rateLimit

    init {
        

        // The collection runs for as long as scope lives. A reset that arrives while
        // selfParticipant.roomJoined is false is dropped, not queued.
        messageRateLimiter.rateLimitResetEvent.onEach {
            if (selfParticipant.roomJoined) {
                emitEvent {
                    it.onMessageRateLimitReset()
                }
            }
        }.launchIn(scope)
    }

    // The cooldown is not applied; only the message count and interval are passed on.
    override fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long
    ): DyteError? {
        // Any exception the limiter throws for the given values is turned into Invalid_Argument
        // carrying the exception message. A null return means the new limit was accepted.
        return try {
            messageRateLimiter.setRateLimit(maxMessages, intervalInSeconds)
            null
        } catch (e: Exception) {
            DyteError(ChatErrorCodes.Invalid_Argument, e.message)
        }
    }

    override fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
    ): DyteError? {
        return try {
            messageRateLimiter.setRateLimit(maxMessages, intervalInSeconds)
            null
        } catch (e: Exception) {
            DyteError(ChatErrorCodes.Invalid_Argument, e.message)
        }
    }

    override val channels: List<ChatChannel> = mutableListOf()

    /**
     * The id is stored here and also passed on to chatFileUploader, which later handles the
     * uploads in sendFileMessageInternal and sendImageMessageInternal.
     */
    override fun setRoomUUID(uuid: String) {
        roomUUID = uuid
        chatFileUploader.setRoomUUID(uuid)
    }

    /**
     * These checked exceptions are declared for callers that need them. loadChatMessages catches
     * every Exception from this call anyway.
     */
    @Throws(
        IOException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Whatever this returns replaces the entire stored list, including private messages.
     */
    protected abstract suspend fun getChatMessages(): List<DyteChatMessage>

    /**
     * sendMessageToPeers calls this inside a launched coroutine and discards both its Result and
     * any exception it throws.
     */
    protected abstract suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    /**
     * sendFileMessageInternal calls this overload with the uploaded location and the local file's
     * name and size. An empty peerIds means a public message.
     */
    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>
    ): Result<Unit, DyteError>

    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, DyteError>

    /**
     * path receives the uploaded location, not the local image path.
     */
    protected abstract suspend fun sendImageMessageSocket(
        path: String, peerIds: List<String>
    ): Result<Unit, DyteError>

    /**
     * Public and private messages share this single store. messages, privateChatMessages and
     * getPrivateChatMessages are all filtered views computed from it on each read.
     */
    private val _messages: WriteHeavyMutableList<DyteChatMessage> = WriteHeavyMutableList()

    /**
     * Messages whose targetUserIds is null or an empty list count as public. Every stored message
     * appears in exactly one of this list and privateChatMessages.
     */
    override val messages: List<DyteChatMessage>
        get() =
            _messages.filter { it.targetUserIds.isNullOrEmpty() }

    /**
     * This holds every targeted message, whoever the targets are. For the messages with one
     * participant, use getPrivateChatMessages.
     */
    override val privateChatMessages: List<DyteChatMessage>
        get() = _messages.filter { !it.targetUserIds.isNullOrEmpty() }

    /**
     * If getChatMessages throws, the error is only logged. The stored list is untouched, because
     * clearing happens only after a successful load.
     */
    override suspend fun loadChatMessages() {
        try {
            val newMessages = getChatMessages()
            handleMultipleMessages(newMessages)
        } catch (e: Exception) {
            DyteLogger.error("DyteChat::loadChatMessages::error", e)
        }
    }

    /**
     * When newMessages is empty, the store is still cleared but no event fires, so listeners keep
     * their last view. Listeners receive only the public view: loading 3 public and 2 private
     * messages sends onChatUpdates a list of 3.
     */
    protected fun handleMultipleMessages(newMessages: List<DyteChatMessage>) {
        _messages.clear()
        _messages.addAll(newMessages)

        if (_messages.isNotEmpty()) {
            emitEvent {
                it.onChatUpdates(messages)
            }
        }
    }

    /**
     * There is no duplicate check, so adding the same message twice stores it twice.
     * onNewChatMessage receives the message even when it is private, while onChatUpdates receives
     * the public list after the append.
     */
    protected fun handleMessage(newMessage: DyteChatMessage) {
        _messages.add(newMessage)

        emitEvent {
            it.onNewChatMessage(newMessage)
            it.onChatUpdates(messages)
        }
    }

    /**
     * An empty peerIds means public chat. The checks run in order: permission, rate limit, blank
     * text, length. So a blank message sent while the limit is breached reports
     * Rate_Limit_Breached. A null return only means the send was queued, not that it was
     * delivered.
     */
    override fun sendMessageToPeers(message: String, peerIds: List<String>): DyteError? {
        DyteLogger.debug("DyteChat::sendTextMessage")

        // The public path checks the participant's permission, and the private path below checks
        // the constructor flag. Exactly one of the two applies to any call.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendText) {
            DyteLogger.debug("DyteChat::sendMessageToPeers::public_chat_permission_denied")
            return DyteError(ChatErrorCodes.Chat_Not_Supported)
        }

        if (!peerIds.isEmpty() && !canSendPrivateChatText) {
            DyteLogger.debug("DyteChat::sendMessageToPeers::private_chat_permission_denied")
            return DyteError(ChatErrorCodes.Chat_Not_Supported)
        }

        val rateLimitResult = messageRateLimiter.checkRateLimit()

        // The effective limits are read again through messageRateLimit so that the log and the
        // error text show the current values.
        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val rateLimit = messageRateLimit
            DyteLogger.warn(
                "DyteChat::sendTextMessage::rate limit reached",
                mapOf(
                    "MaxMessages" to rateLimit.maxMessages.toString(),
                    "Interval" to rateLimit.intervalInSeconds.toString(),
                )
            )
            // The caller receives the remaining wait under this key in the error context,
            // alongside the formatted message.
            val errorContext = mapOf(
                "dytechat_seconds_until_reset" to rateLimitResult.secondsUntilReset
            )

            return DyteError(
                ChatErrorCodes.Rate_Limit_Breached.code,
                "Rate limit of ${rateLimit.maxMessages} messages per ${rateLimit.intervalInSeconds} seconds reached.",
                errorContext
            )
        }

        if (message.isBlank()) {
            return DyteError(ChatErrorCodes.Invalid_Argument, "Message cannot be blank or empty.")
        }

        // Length is measured as user-perceived length rather than String.length. Because the check
        // is a strict >, with a limit of 2000 a length of exactly 2000 passes and 2001 is
        // rejected.
        val length: Int = TextUtils.getUserPerceivedLength(message)

        if (length > _characterLimit) {
            return DyteError(
                ChatErrorCodes.Character_Limit_Exceeded,
                "Message exceeds character limit of $_characterLimit characters."
            )
        }

        // The caller's return value is already decided at this point. Failures inside the
        // coroutine are swallowed.
        scope.launch {
            try {
                sendTextMessageSocket(message, peerIds)
            } catch (_: Exception) {
            }
        }

        return null
    }

    override fun setCharacterLimit(characterLimit: Int): DyteError? {
        // Only -1 and 1..2000 are accepted. For example, 0, -5 and 2001 return Invalid_Argument
        // and leave the current limit unchanged.
        if (characterLimit < -1 || characterLimit == 0 || characterLimit > DEFAULT_CHARACTER_LIMIT) {
            return DyteError(
                ChatErrorCodes.Invalid_Argument,
                "Must be between 1 and 2000, or -1 for the maximum limit."
            )
        }
        // Passing -1 maps to 2000, so setCharacterLimit(-1) and setCharacterLimit(2000) have the
        // same effect.
        _characterLimit = if (characterLimit == -1) {
            DEFAULT_CHARACTER_LIMIT
        } else {
            characterLimit
        }
        return null
    }


    

    /**
     * This uses the same gate order as text messages but with the file permissions, and it has no
     * blank or length check. The Uri is resolved only after the gates pass, and a file that cannot
     * be read is reported as Invalid_Argument.
     */
    override suspend fun sendFileMessageToPeers(
        fileUri: Uri,
        peerIds: List<String>,
    ): Result<Unit, DyteError> {
        DyteLogger.debug("DyteChat::sendFileMessage")

        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.debug("DyteChat::sendFileMessageToPeers::chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (!peerIds.isEmpty() && !canSendPrivateChatFile) {
            DyteLogger.debug("DyteChat::sendFileMessageToPeers::private_chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val rateLimitResult = messageRateLimiter.checkRateLimit()

        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val rateLimit = messageRateLimit
            DyteLogger.warn(
                "DyteChat::sendFileMessage::rate limit reached",
                mapOf(
                    "MaxMessages" to rateLimit.maxMessages.toString(),
                    "Interval" to rateLimit.intervalInSeconds.toString(),
                )
            )
            val errorContext = mapOf(
                "dytechat_seconds_until_reset" to rateLimitResult.secondsUntilReset
            )

            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Rate_Limit_Breached.code,
                    "Rate limit of ${rateLimit.maxMessages} messages per ${rateLimit.intervalInSeconds} seconds reached.",
                    errorContext
                )
            )
        }

        val platformFile = platformUtilsProvider.platformUtils.getPlatformFile(fileUri)

        if (platformFile == null) {
            DyteLogger.error("DyteChat::sendFileMessageToPeers::chat_read_file_failed")
            return Result.Failure(
                DyteError(ChatErrorCodes.Invalid_Argument, "Unable to read file from storage.")
            )
        }

        return sendFileMessageInternal(platformFile, peerIds)
    }

    /**
     * This mirrors the Uri overload step for step. It differs only in resolving a String path and
     * in logging a read failure at warn level.
     */
    override suspend fun sendFileMessageToPeers(
        filePath: String,
        peerIds: List<String>,

        ): Result<Unit, DyteError> {
        DyteLogger.debug("DyteChat::sendFileMessage")

        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.debug("DyteChat::sendFileMessageToPeers::chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (!peerIds.isEmpty() && !canSendPrivateChatFile) {
            DyteLogger.debug("DyteChat::sendFileMessageToPeers::private_chat_permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val rateLimitResult = messageRateLimiter.checkRateLimit()

        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val rateLimit = messageRateLimit
            DyteLogger.warn(
                "DyteChat::sendFileMessage::rate limit reached",
                mapOf(
                    "MaxMessages" to rateLimit.maxMessages.toString(),
                    "Interval" to rateLimit.intervalInSeconds.toString(),
                )
            )
            val errorContext = mapOf(
                "dytechat_seconds_until_reset" to rateLimitResult.secondsUntilReset
            )

            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Rate_Limit_Breached.code,
                    "Rate limit of ${rateLimit.maxMessages} messages per ${rateLimit.intervalInSeconds} seconds reached.",
                    errorContext
                )
            )
        }

        val platformFile = platformUtilsProvider.platformUtils.getPlatformFile(filePath)

        if (platformFile == null) {
            DyteLogger.warn("DyteChat::sendFileMessage::chat_read_file_failed")
            return Result.Failure(
                DyteError(ChatErrorCodes.Invalid_Argument, "Unable to read file from storage.")
            )
        }

        return sendFileMessageInternal(platformFile, peerIds)
    }

    

    /**
     * Images share the file permissions and the file rate-limit path. After resolving the file,
     * the flow branches to sendImageMessageInternal, which adds a MIME check.
     */
    override suspend fun sendImageMessageToPeers(
        imageUri: Uri,
        peerIds: List<String>,

        ): Result<Unit, DyteError> {
        DyteLogger.debug("DyteChat::sendImageMessage")

        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.warn("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (!peerIds.isEmpty() && !canSendPrivateChatFile) {
            DyteLogger.warn("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val rateLimitResult = messageRateLimiter.checkRateLimit()

        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val rateLimit = messageRateLimit
            DyteLogger.warn(
                "DyteChat::sendImageMessage::rate limit reached",
                mapOf(
                    "MaxMessages" to rateLimit.maxMessages.toString(),
                    "Interval" to rateLimit.intervalInSeconds.toString(),
                )
            )
            val errorContext = mapOf(
                "dytechat_seconds_until_reset" to rateLimitResult.secondsUntilReset
            )

            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Rate_Limit_Breached.code,
                    "Rate limit of ${rateLimit.maxMessages} messages per ${rateLimit.intervalInSeconds} seconds reached.",
                    errorContext
                )
            )
        }

        val platformFile = platformUtilsProvider.platformUtils.getPlatformFile(imageUri)

        if (platformFile == null) {
            DyteLogger.error("DyteChat::sendImageMessage::cannot read file")
            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Invalid_Argument,
                    "Unable to read image file from storage."
                )
            )
        }

        return sendImageMessageInternal(platformFile, peerIds)
    }

    /**
     * This is the path-based twin of the Uri image overload, with identical gates and errors.
     */
    override suspend fun sendImageMessageToPeers(
        imagePath: String,
        peerIds: List<String>,

        ): Result<Unit, DyteError> {
        DyteLogger.debug("DyteChat::sendImageMessage")

        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            DyteLogger.debug("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        if (!peerIds.isEmpty() && !canSendPrivateChatFile) {
            DyteLogger.debug("DyteChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(DyteError(ChatErrorCodes.Chat_Files_Not_Supported))
        }

        val rateLimitResult = messageRateLimiter.checkRateLimit()

        if (rateLimitResult is MessageRateLimiter.RateLimitCheckResult.LimitBreached) {
            val rateLimit = messageRateLimit
            DyteLogger.warn(
                "DyteChat::sendImageMessage::rate limit reached",
                mapOf(
                    "MaxMessages" to rateLimit.maxMessages.toString(),
                    "Interval" to rateLimit.intervalInSeconds.toString(),
                )
            )
            val errorContext = mapOf(
                "dytechat_seconds_until_reset" to rateLimitResult.secondsUntilReset
            )

            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Rate_Limit_Breached.code,
                    "Rate limit of ${rateLimit.maxMessages} messages per ${rateLimit.intervalInSeconds} seconds reached.",
                    errorContext
                )
            )
        }

        val platformFile = platformUtilsProvider.platformUtils.getPlatformFile(imagePath)

        if (platformFile == null) {
            DyteLogger.error("DyteChat::sendImageMessage::cannot read file")
            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Invalid_Argument,
                    "Unable to read image file from storage."
                )
            )
        }

        return sendImageMessageInternal(platformFile, peerIds)
    }

    /**
     * The MIME check runs before the upload, so a GIF or any other unlisted type fails with no
     * network traffic.
     */
    private suspend fun sendImageMessageInternal(
        file: PlatformFile,
        peerIds: List<String>
    ): Result<Unit, DyteError> {
        if (!ACCEPTED_IMAGE_TYPES.contains(file.mimeType)) {
            DyteLogger.error("sendImageMessage::image type ${file.mimeType} supported")
            return Result.Failure(
                DyteError(
                    ChatErrorCodes.Invalid_Argument,
                    "Only JPEG and PNG images are supported."
                )
            )
        }

        // The return inside catch leaves the whole function, so a thrown upload error becomes
        // Upload_Failed with the exception message.
        val uploadResult = try {
            chatFileUploader.uploadFile(file)
        } catch (e: Exception) {
            return Result.Failure(DyteError(ChatErrorCodes.Upload_Failed, e.message))
        }

        return when (uploadResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                // On Uploaded, the location goes to sendImageMessageSocket and the method then
                // reports Success.
                sendImageMessageSocket(uploadResult.getLocation, peerIds)
                Result.Success(Unit)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                DyteLogger.error("DyteChat::sendImageMessage::${uploadResult.reason}")
                Result.Failure(DyteError(ChatErrorCodes.Upload_Failed, uploadResult.reason))
            }
        }
    }

    /**
     * Unlike images, any file type is accepted. The name and size sent come from the local
     * PlatformFile, while the URL comes from the upload result.
     */
    private suspend fun sendFileMessageInternal(
        file: PlatformFile,
        peerIds: List<String>,

        ): Result<Unit, DyteError> {
        val uploadResult = try {
            chatFileUploader.uploadFile(file)
        } catch (e: Exception) {
            return Result.Failure(DyteError(ChatErrorCodes.Upload_Failed, e.message))
        }

        when (uploadResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                sendFileMessageSocket(
                    uploadResult.getLocation, file.name, file.size,
                    peerIds,

                    )
                return Result.Success(Unit)
            }

            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                DyteLogger.error("DyteChat::sendFileMessage::failure_upload_file")
                return Result.Failure(
                    DyteError(
                        ChatErrorCodes.Upload_Failed,
                        uploadResult.reason
                    )
                )
            }
        }
    }

    /**
     * Plugin text always goes to public chat, so it passes through every public gate. Any returned
     * error is discarded.
     */
    override suspend fun sendTextMessageFromPlugin(message: String) {
        sendMessageToPeers(message, listOf())
    }

    // Message times arrive in seconds; the platform formatter expects milliseconds.
    protected fun parseTime(t: Long?): String {
        return platformUtilsProvider.platformUtils.getUserDisplayableTime((t ?: error("Message time is null")) * 1000).orEmpty()
    }


    /**
     * A message matches only when its targets contain both this participant's and self's userId.
     * Public messages never match, because a null targetUserIds yields null, which is not equal to
     * true. Passing self as the participant returns every private message that targets self.
     */
    override fun getPrivateChatMessages(participant: DyteJoinedMeetingParticipant): List<DyteChatMessage> {
        return _messages.filter {
            (it.targetUserIds?.contains(participant.userId) == true) and (it.targetUserIds?.contains(selfParticipant.userId) == true)
        }
    }

}
