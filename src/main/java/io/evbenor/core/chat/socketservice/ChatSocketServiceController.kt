/*
 * Carries chat over a socket service whose payloads are encoded and decoded with generated ADAPTER
 * objects. Outgoing text, image and file messages go either to the whole room or to a list of
 * peers, and history is fetched with request/response calls. Incoming room and peer messages
 * arrive through two listeners that init subscribes. Each listener relaunches onto the coroutine
 * scope, decodes the payload and passes the converted message to handleMessage from the base
 * class. Every inbound path goes through fromSocketServiceChatMessage, which maps payload_type 0,
 * 1 and 2 to text, image and file messages and throws for any other type.
 */
package io.evbenor.core.chat.socketservice

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.MessageRateLimiter
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.chat.models.SocketServiceFileMessage
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.ChatMessage
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse

/**
 * The permission flags and the uploader, rate limiter and scope are only forwarded to
 * BaseChatController. This class uses socketService and scope directly for all socket traffic.
 */
internal class ChatSocketServiceController(
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    selfParticipant: DyteSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,
    private val socketService: SockratesSocketService,
    chatFileUploader: ChatFileUploader,
    messageRateLimiter: MessageRateLimiter,
    scope: CoroutineScope,
) : BaseChatController(
        platformUtilsProvider,
        selfParticipant,
        canSendPrivateChatText,
        canSendPrivateChatFile,
        chatFileUploader,
        messageRateLimiter,
        scope,
    ) {
    // Incoming room messages are handled on the controller's scope
    private val roomMessageEventListener =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String,
                payload: ByteArray?,
            ) {
                // onEvent returns at once and the decode runs later in a coroutine. A null payload
                // is dropped silently inside that coroutine.
                scope.launch {
                    payload?.let { onSocketServiceMessageToRoom(it) }
                }
            }
        }

    // Incoming private messages are handled on the controller's scope
    private val peerMessageEventListener =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String,
                payload: ByteArray?,
            ) {
                scope.launch {
                    payload?.let { onSocketServiceMessageToPeers(it) }
                }
            }
        }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so both listener
     * fields are already set when setupEvents subscribes them. Moving this block above them would
     * subscribe null listeners.
     */
    init {
        setupEvents()
    }

    override suspend fun getChatMessages(): List<DyteChatMessage> {
        // This request carries no payload. A null response falls through to the empty list at the
        // end.
        socketService
            .requestResponse(
                topic = ChatSocketEvent.GET_MESSAGES.id,
                payload = null,
            )?.let {
                // Only per-message conversion is guarded. If the whole response fails to decode,
                // the exception propagates to the caller of getChatMessages.
                val response = GetChatMessagesResponse.ADAPTER.decode(it)
                // This return inside the inline let exits getChatMessages itself, so listOf() is
                // reached only when the response is null.
                return response.messages.mapNotNull { message ->
                    try {
                        message.fromSocketServiceChatMessage()
                    } catch (e: Exception) {
                        DyteLogger.error("ChatSocketHandler::getChatMessages::error", e)
                        null
                    }
                }
            }
        return listOf()
    }

    /**
     * An empty peerIds list selects the room. Any non-empty list selects a private send, for
     * example ["u1"] goes to sendMessageToPeers with the text as the message.
     */
    override suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>,
    ): Result<Unit, DyteError> =
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(
                messageType = MessageType.TEXT.type,
                message = message,
                userIDs = peerIds,
            )
        } else {
            sendMessageToRoom(
                messageType = MessageType.TEXT.type,
                message = message,
            )
        }

    /**
     * The image is sent as its path or link string under the IMAGE type. The receiving converter
     * reads that string back as the link of a DyteImageMessage.
     */
    override suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>,
    ): Result<Unit, DyteError> =
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(
                messageType = MessageType.IMAGE.type,
                message = path,
                userIDs = peerIds,
            )
        } else {
            sendMessageToRoom(
                messageType = MessageType.IMAGE.type,
                message = path,
            )
        }

    /**
     * Every converted message starts with read = false and pluginId = null. Its time comes from
     * parseTime applied to created_at.
     */
    private fun ChatMessage.fromSocketServiceChatMessage(): DyteChatMessage =
        when (payload_type) {
            0 -> {
                DyteTextMessage(
                    userId = this.user_id,
                    displayName = this.display_name,
                    read = false,
                    pluginId = null,
                    message = this.payload,
                    time = parseTime(this.created_at),
                    targetUserIds = this.target_user_ids,
                )
            }
            1 -> {
                DyteImageMessage(
                    userId = this.user_id,
                    displayName = this.display_name,
                    read = false,
                    pluginId = null,
                    link = this.payload,
                    time = parseTime(this.created_at),
                    targetUserIds = this.target_user_ids,
                )
            }
            2 -> {
                // The file payload is a JSON object read by the keys name, size and link. A
                // missing key makes getValue throw, and a non-numeric size makes long throw, so
                // the message is skipped by the caller's catch. For example,
                // {"name":"a.pdf","size":2048,"link":"x"} yields name a.pdf and size 2048.
                val payload = Json.parseToJsonElement(this.payload).jsonObject
                DyteFileMessage(
                    userId = this.user_id,
                    displayName = this.display_name,
                    read = false,
                    pluginId = null,
                    name = payload.getValue("name").jsonPrimitive.content,
                    size = payload.getValue("size").jsonPrimitive.long,
                    link = payload.getValue("link").jsonPrimitive.content,
                    time = parseTime(this.created_at),
                    targetUserIds = this.target_user_ids,
                )
            }
            else -> {
                // Callers wrap conversion in try/catch and log, so an unknown type drops that
                // single message rather than the whole batch or event.
                throw UnsupportedOperationException("Message type $payload_type not supported")
            }
        }

    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>,
    ): Result<Unit, DyteError> {
        // The file details travel as a JSON string in the message field, tagged with the FILE
        // type. This is the form the type-2 branch of the converter parses back.
        val message =
            SocketServiceFileMessage(
                link = fileUrl,
                name = fileName,
                size = fileSize,
            )
        return if (peerIds.isNotEmpty()) {
            sendMessageToPeers(
                messageType = MessageType.FILE.type,
                message = Json.encodeToString(message),
                userIDs = peerIds,
            )
        } else {
            sendMessageToRoom(
                messageType = MessageType.FILE.type,
                message = Json.encodeToString(message),
            )
        }
    }

    /**
     * This overload always targets the room. Its sendMessageToRoom result is not used, and it
     * returns Success; sendMessageToRoom itself also only returns Success, so the outcome is the
     * same.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<Unit, DyteError> {
        val message =
            SocketServiceFileMessage(
                link = fileUrl,
                name = fileName,
                size = fileSize,
            )
        sendMessageToRoom(
            messageType = MessageType.FILE.type,
            message = Json.encodeToString(message),
        )
        return Result.Success(Unit)
    }

    override suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
        channelId: String?,
    ): Result<GetMessagesResult, String> {
        // The reversed flag is sent as the request's from field. channelId may be null and is
        // passed through unchanged.
        DyteLogger.debug("ChatController.getMessagesPaginated")
        val request =
            GetPaginatedChatMessageRoomRequest(
                timestamp = timestamp,
                size = size,
                offset = offset,
                from = reversed,
                channel_id = channelId,
            )
        val response =
            try {
                // Only a thrown exception from the request becomes a Failure, carrying the
                // exception message or a fixed fallback text.
                socketService.requestResponse(
                    topic = ChatSocketEvent.GET_PAGINATED_MESSAGES.id,
                    payload = GetPaginatedChatMessageRoomRequest.ADAPTER.encode(request),
                )
            } catch (e: Exception) {
                DyteLogger.error("ChatController::getMessagesPaginated::socket request failed ${e.message}")
                return Result.Failure(e.message ?: "Failed to request messages from server")
            }
        // A null response is treated as an empty last page with next = false, so a caller that
        // pages on next stops here.
        if (response == null) {
            DyteLogger.warn("ChatController::getMessagesPaginated::socket response is null")
            return Result.Success(
                GetMessagesResult(
                    messages = emptyList(),
                    next = false,
                ),
            )
        }
        val paginatedResponse =
            try {
                // Unlike getChatMessages, a decode failure here is caught and also reported as an
                // empty last page rather than as a Failure.
                GetPaginatedChatMessageRoomResponse.ADAPTER.decode(response)
            } catch (e: Exception) {
                DyteLogger.warn("ChatController::getMessagesPaginated::failed to decode GetPaginatedChatMessageRoomResponse")
                return Result.Success(
                    GetMessagesResult(
                        messages = emptyList(),
                        next = false,
                    ),
                )
            }
        // As in getChatMessages, a message that fails conversion is logged and left out, and the
        // rest of the page is still returned.
        val messages =
            paginatedResponse.messages.mapNotNull { message ->
                try {
                    message.fromSocketServiceChatMessage()
                } catch (e: Exception) {
                    DyteLogger.error("ChatController::getMessagesPaginated::error", e)
                    null
                }
            }

        // next is copied straight from the server response. It is not derived from the number of
        // messages kept after conversion.
        return Result.Success(
            GetMessagesResult(
                messages = messages,
                next = paginatedResponse.next,
            ),
        )
    }

    /**
     * Success is returned as soon as send returns, with no server acknowledgement checked. Any
     * exception from send propagates to the caller.
     */
    private suspend fun sendMessageToRoom(
        messageType: Int,
        message: String,
    ): Result<Unit, DyteError> {
        socketService.send(
            topic = ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            payload =
                SendChatMessageToRoomRequest.ADAPTER.encode(
                    SendChatMessageToRoomRequest(
                        messageType = messageType,
                        message = message,
                    ),
                ),
        )
        return Result.Success(Unit)
    }

    private suspend fun sendMessageToPeers(
        messageType: Int,
        message: String,
        userIDs: List<String>,
    ): Result<Unit, DyteError> {
        // Targets also include the local participant
        val userIds =
            mutableListOf<String>().apply {
                // The given IDs come first and the local user ID is appended last, for example
                // ["a","b"] becomes ["a","b",self]. No deduplication is done, so a list that
                // already holds the local ID carries it twice.
                addAll(userIDs)
                add(selfParticipant.userId)
            }
        socketService.send(
            topic = ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id,
            payload =
                SendChatMessageToPeersRequest.ADAPTER.encode(
                    SendChatMessageToPeersRequest(
                        targetUserIds = userIds,
                        messageType = messageType,
                        message = message,
                    ),
                ),
        )
        return Result.Success(Unit)
    }

    /**
     * Only the room listener is removed here. The peer listener remains subscribed.
     */
    private fun unSubscribeToSocketServiceChatEvents() {
        unSubscribeToSendMessageToRoomEvent()
    }

    private fun setupEvents() {
        // The listeners are keyed by the same event IDs that the send paths use as topics. The
        // room listener handles SEND_MESSAGE_TO_ROOM and the peer listener handles
        // SEND_MESSAGE_TO_PEERS.
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id, peerMessageEventListener)
    }

    private fun unSubscribeToSendMessageToRoomEvent() {
        socketService.unsubscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
    }

    /**
     * The response's message is optional, and an event without one is ignored. Only messages with
     * no channel_id reach handleMessage, so channel messages are dropped on this path.
     */
    internal fun onSocketServiceMessageToPeers(payload: ByteArray) {
        // Decode and conversion errors are logged and swallowed here. A malformed event therefore
        // ends quietly inside the coroutine launched by the listener.
        try {
            SendChatMessageToPeersResponse.ADAPTER.decode(payload).let {
                it.message?.let { message ->
                    if (message.channel_id == null) {
                        handleMessage(message.fromSocketServiceChatMessage())
                    }
                }
            }
        } catch (e: Exception) {
            DyteLogger.error("ChatSocketHandler::getPrivateChatMessagesSocketService::error", e)
        }
    }

    /**
     * This mirrors onSocketServiceMessageToPeers, using the room response type and its own log
     * tag. The same channel_id filter and catch-all logging apply.
     */
    internal fun onSocketServiceMessageToRoom(payload: ByteArray) {
        try {
            SendChatMessageToRoomResponse.ADAPTER.decode(payload).let {
                it.message?.let { message ->
                    if (message.channel_id == null) {
                        handleMessage(message.fromSocketServiceChatMessage())
                    }
                }
            }
        } catch (e: Exception) {
            DyteLogger.error("ChatSocketHandler::getChatMessagesSocketService::error", e)
        }
    }
}
