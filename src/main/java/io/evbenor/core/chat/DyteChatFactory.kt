/*
 * Builds a DyteChat by choosing a chat transport from a server name and wiring its controllers to
 * shared collaborators. One serial coroutine scope and one file uploader are created per create
 * call. The scope and uploader go to the base controller and to the optional channel controller,
 * and the rate limiter goes to the base controller only. The base controller talks either to the
 * Sockrates socket service or to the room-node socket. The channel controller exists only for
 * chat-type meetings that have channel permissions and an event emitter. DyteChat receives both
 * controllers and the scope.
 */
package io.evbenor.core.chat

import io.evbenor.core.chat.channel.ChatChannelController
import io.evbenor.core.chat.channel.DefaultChatChannelController
import io.evbenor.core.chat.roomnode.ChatRoomNodeController
import io.evbenor.core.chat.socketservice.ChatSocketServiceController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.listeners.DyteChatChannelEventsListener
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.network.info.ChatChannelPermissions
import io.evbenor.core.network.info.ChatMessagePermissions
import io.evbenor.core.network.info.PrivateChatPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class DyteChatFactory(
    private val selfPeerId: String,
    private val selfUserId: String,
    private val selfDisplayName: String,
    private val selfParticipant: DyteSelfParticipant,
    private val privateChatPermissions: PrivateChatPermissions,
    private val chatChannelPermissions: ChatChannelPermissions?,
    private val chatMessagePermissions: ChatMessagePermissions?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val sockratesSocketService: SockratesSocketService,
    private val apiBaseUrl: String,
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser,
    private val meetingType: DyteMeetingType,
    private val roomUUID: String,
    private val chatChannelEventEmitter: EventEmitter<DyteChatChannelEventsListener>?,
) {
    /**
     * Only the exact, case-sensitive string "socket-service" selects the socket-service
     * controller. Any other value, including an empty one, falls through to the room-node
     * controller.
     */
    fun create(chatSocketServer: String): DyteChat {
        // All controllers share this one serial context, so their coroutines run one at a
        // time. The scope is handed to DyteChat along with them.
        val coroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteChat"))
        // The uploader is bound to roomUUID and to a presigned-URL API built from apiBaseUrl. The
        // same instance serves the base controller and the channel controller.
        val chatFileUploader =
            DefaultChatFileUploader(roomUUID, apiBaseUrl.let { PresignedUrlApiService(it) })
        // A fresh limiter per create call, so rate-limit state is not carried between DyteChat
        // instances.
        val floodPreventionMechanism = MessageRateLimiter()
        val baseChatController: BaseChatController =
            if (chatSocketServer == "socket-service") {
                DyteLogger.info("DyteChat::create::using socket-service-chat")
                // This variant identifies the sender through selfParticipant and sends over the
                // Sockrates service, so it takes no peer id, display name or response parser.
                ChatSocketServiceController(
                    platformUtilsProvider = platformUtilsProvider,
                    selfParticipant = selfParticipant,
                    canSendPrivateChatText = privateChatPermissions.canSendText,
                    canSendPrivateChatFile = privateChatPermissions.canSendFiles,
                    socketService = sockratesSocketService,
                    chatFileUploader = chatFileUploader,
                    messageRateLimiter = floodPreventionMechanism,
                    scope = coroutineScope,
                )
            } else {
                DyteLogger.info("DyteChat::create::using room-node-chat")
                // The room-node variant needs the peer id and display name directly, plus a parser
                // for socket.io responses arriving on the room-node socket.
                ChatRoomNodeController(
                    platformUtilsProvider = platformUtilsProvider,
                    selfPermissions = selfParticipant,
                    canSendPrivateChatText = privateChatPermissions.canSendText,
                    canSendPrivateChatFile = privateChatPermissions.canSendFiles,
                    peerID = selfPeerId,
                    displayName = selfDisplayName,
                    roomNodeSocket = roomNodeSocket,
                    socketIoMessageResponseParser = socketIoMessageResponseParser,
                    chatFileUploader = chatFileUploader,
                    messageRateLimiter = floodPreventionMechanism,
                    scope = coroutineScope,
                )
            }

        val chatChannelController: ChatChannelController? =
            if (meetingType == DyteMeetingType.CHAT && chatChannelPermissions != null && chatChannelEventEmitter != null) {
                DefaultChatChannelController(
                    selfUserId = selfUserId,
                    chatChannelPermissions = chatChannelPermissions,
                    chatFileUploader = chatFileUploader,
                    timeFormatter = platformUtilsProvider.platformUtils,
                    sockratesSocketService = sockratesSocketService,
                    chatMessageMapper = ChatMessageMapper(platformUtilsProvider.platformUtils),
                    chatChannelEventEmitter = chatChannelEventEmitter,
                    scope = coroutineScope,
                )
            } else {
                null
            }

        // The scope is passed as serialScope, so DyteChat can run its own work on the same
        // single-threaded context as its controllers.
        return DyteChat(
            chatController = baseChatController,
            chatChannelController = chatChannelController,
            serialScope = coroutineScope
        )
    }
}
