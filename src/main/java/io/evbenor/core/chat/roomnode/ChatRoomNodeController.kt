/*
 * Bridges chat between the room-node socket and the shared chat logic in BaseChatController,
 * converting socket payloads to and from chat message objects. Inbound traffic arrives through two
 * socket listeners registered at construction: one for a single message and one for a batch. Each
 * is decoded by fromSocketIoChatMessage and handed to the base class handlers. Outbound text,
 * image and file sends each build a flat JSON payload and go out as one SEND_CHAT_MESSAGE event;
 * any send that names target peers is refused, and paginated history returns an empty page.
 */
package io.evbenor.core.chat.roomnode

import io.evbenor.core.ChatErrorCodes
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.chat.BaseChatController
import io.evbenor.core.chat.ChatFileUploader
import io.evbenor.core.chat.MessageRateLimiter
import io.evbenor.core.chat.MessageType
import io.evbenor.core.chat.models.GetMessagesResult
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Chat controller that sends and receives chat messages over the room-node socket.
 * Private chat and paginated history are not supported here.
 */
internal class ChatRoomNodeController(
  private val platformUtilsProvider: IDytePlatformUtilsProvider,
  selfPermissions: DyteSelfParticipant,
  canSendPrivateChatText: Boolean,
  canSendPrivateChatFile: Boolean,
  private val peerID: String,
  private val displayName: String,
  private val roomNodeSocket: RoomNodeSocketService,
  private val socketIoMessageResponseParser: ISocketMessageResponseParser,
  chatFileUploader: ChatFileUploader,
  messageRateLimiter: MessageRateLimiter,
  scope: CoroutineScope,
) : BaseChatController(platformUtilsProvider, selfPermissions, canSendPrivateChatText, canSendPrivateChatFile, chatFileUploader, messageRateLimiter, scope) {
  /**
   * Listeners are attached as soon as the object exists, so socket chat events are routed from the
   * moment construction finishes without a separate start call.
   */
  init {
    setupEvents()
  }
  private fun setupEvents() {
    // Handles one live chat message; decoding or handling failures are caught and printed so one
    // bad message does not escape the listener.
    roomNodeSocket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE, object : SocketMessageEventListener {
      override suspend fun onMessageEvent(message: InboundMeetingEvent) {
        DyteLogger.debug("DyteChat::onMessageEvent::on chat message")
        // The payload for this event type is cast directly to WebSocketChatMessage; a different
        // payload type would throw a ClassCastException here, outside the try block.
        val event = message.payload as WebSocketChatMessage
        try {
          val chatMessage = fromSocketIoChatMessage(event)
          handleMessage(chatMessage)
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    })
    // Handles a batch of messages; this listener has no outer try, but each message is decoded
    // inside fromSocketIoChatMessageMultiple, which drops only the entries that fail.
    roomNodeSocket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES, object : SocketMessageEventListener {
      override suspend fun onMessageEvent(message: InboundMeetingEvent) {
        DyteLogger.debug("DyteChat::onMessageEvent::on chat messages")
        val data = message.payload as WebSocketChatMessagesModel
        val chatMessages = fromSocketIoChatMessageMultiple(data.messages)
        handleMultipleMessages(chatMessages)
      }
    })
  }

  /**
   * Group-only overload: passing an empty peer list means the private-chat check in the full
   * overload never rejects it.
   */
  override suspend fun sendFileMessageSocket(
    fileUrl: String,
    fileName: String,
    fileSize: Long,
  ): Result<Unit, DyteError> = sendFileMessageSocket(fileUrl, fileName, fileSize, listOf())

  override suspend fun sendFileMessageSocket(
    fileUrl: String,
    fileName: String,
    fileSize: Long,
    peerIds: List<String>,
  ): Result<Unit, DyteError> {
    // Any non-empty peer list is private chat, which the room node cannot carry, so the send fails
    // with Chat_Not_Supported before anything is sent.
    if (peerIds.isNotEmpty()) {
      DyteLogger.error("DyteChat::sendFileMessageSocket::private_chat_unsupported")
      return Result.Failure(DyteError(ChatErrorCodes.Chat_Not_Supported))
    }

    // The file payload carries the link, name and size, matching the fields that the type 2 branch
    // of fromSocketIoChatMessage reads back.
    val messagePayload = buildJsonObject {
      put(PAYLOAD_KEY_USER_ID, peerID)
      put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
      put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.FILE.type)
      put(PAYLOAD_KEY_LINK, fileUrl)
      put(PAYLOAD_KEY_FILE_NAME, fileName)
      put(PAYLOAD_KEY_FILE_SIZE, fileSize)
      // Time is this device's clock at send, in epoch seconds, the same unit parseTime reads on
      // inbound messages.
      put(PAYLOAD_KEY_TIME, Clock.System.now().epochSeconds)
    }
    sendMessageToRoom(messagePayload)
    // Success only means sendMessageToRoom returned; no reply from the room is inspected here.
    return Result.Success(Unit)
  }

  /**
   * Every argument is ignored, and the result is always an empty page with the second value false;
   * it is a Success, not a Failure, so callers see no error.
   */
  override suspend fun getMessagesPaginated(
    timestamp: Long,
    size: Int,
    offset: Int,
    reversed: Boolean,
    channelId: String?,
  ): Result<GetMessagesResult, String> {
    DyteLogger.warn("DyteChat::getMessagesPaginated::not supported on room-node")
    return Result.Success(GetMessagesResult(emptyList(), false))
  }

  /**
   * Fetches the room's chat history in a single request, with no paging.
   */
  override suspend fun getChatMessages(): List<DyteChatMessage> {
    DyteLogger.debug("DyteChat::getChatMessages::")
    // GET_CHAT_MESSAGES is sent with a null payload, and the parsed reply is expected to be the
    // same batch model used by the inbound batch event.
    val chatMessages = roomNodeSocket.sendMessageParsed(OutboundMeetingEventType.GET_CHAT_MESSAGES, null) as WebSocketChatMessagesModel
    return fromSocketIoChatMessageMultiple(chatMessages.messages)
  }

  /**
   * Like the other senders, this one rejects any non-empty peer list before building a payload.
   */
  override suspend fun sendTextMessageSocket(message: String, peerIds: List<String>): Result<Unit, DyteError> {
    DyteLogger.debug("DyteChat::sendTextMessageToSocket::")
    if (peerIds.isNotEmpty()) {
      DyteLogger.debug("DyteChat::sendTextMessage::private_chat_unsupported")
      return Result.Failure(DyteError(ChatErrorCodes.Chat_Not_Supported))
    }
    // A text payload needs only the message body besides the shared sender fields. Type 0 decoding
    // requires that body to be non-null.
    val messagePayload = buildJsonObject {
      put(PAYLOAD_KEY_USER_ID, peerID)
      put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
      put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.TEXT.type)
      put(PAYLOAD_KEY_MESSAGE, message)
      put(PAYLOAD_KEY_TIME, Clock.System.now().epochSeconds)
    }
    sendMessageToRoom(messagePayload)
    return Result.Success(Unit)
  }

  /**
   * The path is sent as the image link as given; this method does no upload or conversion.
   */
  override suspend fun sendImageMessageSocket(
    path: String,
    peerIds: List<String>,
  ): Result<Unit, DyteError> {
    DyteLogger.info("DyteChat::sendImageMessageSocket::")
    if (peerIds.isNotEmpty()) {
      DyteLogger.error("sendImageMessageSocket::private_chat_unsupported")
      return Result.Failure(DyteError(ChatErrorCodes.Chat_Not_Supported))
    }
    // Image payloads carry no time comment of their own but use the same epoch-seconds clock value
    // as text and file sends.
    val messagePayload = buildJsonObject {
      put(PAYLOAD_KEY_USER_ID, peerID)
      put(PAYLOAD_KEY_DISPLAY_NAME, displayName)
      put(PAYLOAD_KEY_MESSAGE_TYPE, MessageType.IMAGE.type)
      put(PAYLOAD_KEY_LINK, path)
      put(PAYLOAD_KEY_TIME, Clock.System.now().epochSeconds)
    }

    sendMessageToRoom(messagePayload)
    return Result.Success(Unit)
  }


  /**
   * Single exit point for all three senders, so text, image and file messages share one outbound
   * event type and differ only in payload fields.
   */
  private suspend fun sendMessageToRoom(messagePayload: JsonObject) {
    roomNodeSocket.sendMessageAsync(OutboundMeetingEventType.SEND_CHAT_MESSAGE, messagePayload)
  }

  /**
   * A null list yields an empty result. Entries that throw, such as an unknown type or a text
   * message with no body, are logged and skipped, so the output can be shorter than the input.
   */
  private fun fromSocketIoChatMessageMultiple(socketMessages: List<WebSocketChatMessage>?): List<DyteChatMessage> =
    mutableListOf<DyteChatMessage>().apply {
      socketMessages?.forEach { webSocketChatMessage ->
        try {
          val chatMessage = fromSocketIoChatMessage(webSocketChatMessage)
          add(chatMessage)
        } catch (ex: Exception) {
          DyteLogger.error("ChatSocketHandler::getChatMessagesSocketIO::error", ex)
        }
      }
    }

  // Message types on the wire: 0 = text, 1 = image, 2 = file
  @Suppress("DuplicatedCode")
  private fun fromSocketIoChatMessage(socketIoChatMessage: WebSocketChatMessage): DyteChatMessage = when (socketIoChatMessage.type) {
    // Text is the only type that fails on a missing field. checkNotNull throws
    // IllegalStateException, which both callers catch.
    0 -> {
      val message = checkNotNull(socketIoChatMessage.message) { "Text message is null" }
      val userId = socketIoChatMessage.userId
      val displayName = socketIoChatMessage.displayName
      val time = parseTime(socketIoChatMessage.time)
      DyteTextMessage(
        userId = userId,
        displayName = displayName,
        read = false,
        pluginId = null,
        message = message,
        time = time,
        targetUserIds = emptyList()
      )
    }

    // A missing link becomes an empty string instead of failing. Every inbound message is built
    // unread, with no plugin and no target users.
    1 -> {
      val link = socketIoChatMessage.link ?: ""
      val userId = socketIoChatMessage.userId
      val displayName = socketIoChatMessage.displayName
      val time = parseTime(socketIoChatMessage.time)
      DyteImageMessage(
        userId = userId,
        displayName = displayName,
        read = false,
        pluginId = null,
        link = link,
        time = time,
        targetUserIds = emptyList()
      )
    }

    // Missing file fields fall back to defaults. For example, a file message with no name or size
    // decodes as name "" and size 0.
    2 -> {
      val fileName = socketIoChatMessage.name ?: ""
      val fileSize = socketIoChatMessage.size ?: 0L
      val link = socketIoChatMessage.link ?: ""
      val userId = socketIoChatMessage.userId
      val displayName = socketIoChatMessage.displayName
      val time = parseTime(socketIoChatMessage.time)
      DyteFileMessage(
        userId = userId,
        displayName = displayName,
        read = false,
        pluginId = null,
        name = fileName,
        time = time,
        link = link,
        size = fileSize,
        targetUserIds = emptyList(),
      )
    }

    else -> throw UnsupportedOperationException("Message type ${socketIoChatMessage.type} not supported")
  }

  /**
   * Key names shared by the three outbound payload builders.
   */
  companion object {
    private const val PAYLOAD_KEY_USER_ID = "userId"
    private const val PAYLOAD_KEY_DISPLAY_NAME = "displayName"
    private const val PAYLOAD_KEY_MESSAGE_TYPE = "type"
    private const val PAYLOAD_KEY_MESSAGE = "message"
    private const val PAYLOAD_KEY_LINK = "link"
    private const val PAYLOAD_KEY_FILE_NAME = "name"
    private const val PAYLOAD_KEY_FILE_SIZE = "size"
    private const val PAYLOAD_KEY_TIME = "time"
  }
}
