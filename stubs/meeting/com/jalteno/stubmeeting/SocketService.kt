package com.jalteno.stubmeeting

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import media.edge.PeerJoinBroadcastResponse
import message.v1.SocketMessage
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import socket.chat.ChatMessage
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GetStageRequestsResponse
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest
import socket.livestreaming.StageRequest
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest
import socket.preset.ChatPermissionUpdate
import socket.preset.PresetUpdates
import socket.preset.PublicChatPermission
import socket.preset.UpdatePeerPreset
import socket.preset.UpdatePeersPresetResponse
import socket.room.BroadcastMessage
import socket.room.PeerStatusUpdate
import socket.room.StageType

/** One socket-service connection of a peer; the frames sent to it queue in [outbox]. */
internal class SocketServiceConnection(val peer: Peer, private val session: DefaultWebSocketServerSession) {
    val outbox = Channel<ByteArray>(Channel.UNLIMITED)

    /** Ends the connection as a server going away does (1001), not as a normal close. */
    fun drop() = session.launch { session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }

    /** A broadcast goes out under a new messageId; an answer under its request's. */
    fun send(event: Int, payload: ByteArray?, messageId: String = UUID.randomUUID().toString()) {
        outbox.trySend(SocketMessage(event, messageId, payload?.toByteString()).encode())
    }
}

/**
 * The socket service: binary message.v1.SocketMessage frames over a websocket at
 * `/ws?roomId=&peerId=&authToken=`. A request is answered under its messageId only when its
 * handler gives an [Answer] (the client's requestResponse waits for it); every other message the
 * client only sends. Event ids are the SDK's (SocketServiceUtils, ChatSocketEvent,
 * PollSocketEvent); HiveSfu.kt adds the Hive SFU's to [handlers] and [onPeerGone].
 */
internal class SocketService(private val standIn: MeetingStandIn) {
    class Answer(val payload: ByteArray?)

    /** By event id; each runs under the stand-in's lock and may answer. */
    val handlers = HashMap<Int, (Peer, ByteArray?) -> Answer?>()

    /** Run, under the lock, when a peer's socket-service connection ends. */
    val onPeerGone = mutableListOf<(Peer) -> Unit>()

    init {
        handlers[JOIN_ROOM] = { peer, _ ->
            peer.socketJoined = true
            val joined = PeerJoinBroadcastResponse(PeerJoinBroadcastResponse.Participant(peer.id)).encode()
            listeners(peer.meeting).filter { it !== peer }.forEach { it.socket?.send(PEER_JOINED_BROADCAST, joined) }
            Answer(null)
        }
        handlers[KICK] = { peer, payload ->
            val target = peer.meeting.peers[socket.room.Peer.ADAPTER.decode(payload ?: ByteArray(0)).peer_id]
            if (peer.preset.kickParticipant && target != null && target !== peer) kick(target, KICK, "single")
            null
        }
        handlers[KICK_ALL] = { peer, _ ->
            if (peer.preset.kickParticipant) peer.meeting.peers.values.filter { it !== peer }.forEach { kick(it, KICK_ALL, "all") }
            null
        }

        // The stage: each change is told to everyone, and the requests to those who answer them.
        handlers[GET_STAGE_REQUESTS] = { peer, _ -> Answer(stageRequests(peer.meeting)) }
        handlers[REQUEST_STAGE_ACCESS] = { peer, _ ->
            if (peer.preset.stageAccess == "CAN_REQUEST" && peer.stage == StageType.STAGE_TYPE_NONE) {
                setStage(peer, StageType.STAGE_TYPE_REQUESTED_STAGE)
            }
            null
        }
        handlers[CANCEL_STAGE_REQUEST] = { peer, _ ->
            if (peer.stage == StageType.STAGE_TYPE_REQUESTED_STAGE) setStage(peer, StageType.STAGE_TYPE_NONE)
            null
        }
        handlers[GRANT_STAGE_REQUEST] = { peer, payload ->
            val userIds = GrantStageAccessRequest.ADAPTER.decode(payload ?: ByteArray(0)).user_ids
            if (peer.preset.canAcceptProductionRequests) answerStage(peer.meeting, userIds, GRANT_STAGE_REQUEST, StageType.STAGE_TYPE_APPROVED_STAGE)
            null
        }
        handlers[DENY_STAGE_REQUEST] = { peer, payload ->
            val userIds = DenyStageAccessRequest.ADAPTER.decode(payload ?: ByteArray(0)).user_ids
            if (peer.preset.canAcceptProductionRequests) answerStage(peer.meeting, userIds, DENY_STAGE_REQUEST, StageType.STAGE_TYPE_NONE)
            null
        }
        handlers[JOIN_STAGE] = { peer, _ ->
            if (peer.stage == StageType.STAGE_TYPE_APPROVED_STAGE || peer.preset.stageAccess == "ALLOWED" || peer.preset.startsOnStage) {
                setStage(peer, StageType.STAGE_TYPE_ON_STAGE)
            }
            null
        }
        handlers[LEAVE_STAGE] = { peer, payload ->
            val userIds = LeaveStageRequest.ADAPTER.decode(payload ?: ByteArray(0)).user_ids
            // Anyone may leave; taking others off the stage is the hosts'.
            peer.meeting.joinedPeers.filter { it.participant.id in userIds }
                .filter { it.participant === peer.participant || peer.preset.canAcceptProductionRequests }
                .forEach { setStage(it, StageType.STAGE_TYPE_NONE) }
            null
        }

        // Broadcast messages (the hive spotlight): to the room, or to the peers that the JSON payload
        // {peerIds, payload} names, who get its inner payload.
        handlers[BROADCAST_MESSAGE] = { peer, payload ->
            val message = BroadcastMessage.ADAPTER.decode(payload ?: ByteArray(0))
            listeners(peer.meeting).forEach { it.socket?.send(BROADCAST_MESSAGE, message.encode()) }
            null
        }
        handlers[BROADCAST_TO_PEERS] = { peer, payload ->
            val request = BroadcastMessage.ADAPTER.decode(payload ?: ByteArray(0))
            val addressed = Json.parseToJsonElement(request.payload.utf8()).jsonObject
            val peerIds = addressed["peerIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            val message = BroadcastMessage(request.type, addressed["payload"].toString().encodeUtf8()).encode()
            listeners(peer.meeting).filter { it.id in peerIds }.forEach { it.socket?.send(BROADCAST_TO_PEERS, message) }
            null
        }

        // Chat: kept per meeting; a private message reaches the peers (or users) it names.
        handlers[GET_MESSAGES] = { peer, _ -> Answer(GetChatMessagesResponse(visibleChat(peer)).encode()) }
        handlers[GET_PAGINATED_MESSAGES] = { peer, payload -> Answer(paginated(peer, GetPaginatedChatMessageRoomRequest.ADAPTER.decode(payload ?: ByteArray(0)))) }
        handlers[SEND_MESSAGE_TO_ROOM] = { peer, payload ->
            val request = SendChatMessageToRoomRequest.ADAPTER.decode(payload ?: ByteArray(0))
            if (peer.preset.chatCanSend) {
                val message = chatMessage(peer, request.messageType, request.message, emptyList())
                listeners(peer.meeting).forEach { it.socket?.send(SEND_MESSAGE_TO_ROOM, SendChatMessageToRoomResponse(message).encode()) }
            }
            null
        }
        handlers[SEND_MESSAGE_TO_PEERS] = { peer, payload ->
            val request = SendChatMessageToPeersRequest.ADAPTER.decode(payload ?: ByteArray(0))
            if (peer.preset.privateChatCanSend) {
                val message = chatMessage(peer, request.messageType, request.message, request.targetUserIds)
                listeners(peer.meeting).filter { it.sees(message) }
                    .forEach { it.socket?.send(SEND_MESSAGE_TO_PEERS, SendChatMessageToPeersResponse(message).encode()) }
            }
            null
        }

        // Polls: made and voted on here; each change goes to everyone as the whole poll.
        handlers[GET_POLLS] = { peer, _ -> Answer(GetPollsResponse(peer.meeting.polls.values.toList()).encode()) }
        handlers[CREATE_POLL] = { peer, payload ->
            val request = NewPollRequest.ADAPTER.decode(payload ?: ByteArray(0))
            if (peer.preset.pollsCanCreate && request.question.isNotBlank() && request.options.isNotEmpty()) {
                val poll = Poll(
                    poll_id = standIn.nextId("poll"), question = request.question,
                    options = request.options.map { Poll.PollOption(text = it, count = 0) },
                    anonymous = request.anonymous, hide_votes = request.hide_votes, created_by = peer.participant.name,
                )
                peer.meeting.polls[poll.poll_id] = poll
                listeners(peer.meeting).forEach { it.socket?.send(CREATE_POLL, UpdatePollResponse(poll).encode()) }
            }
            null
        }
        handlers[VOTE_POLL] = { peer, payload ->
            val request = VotePollRequest.ADAPTER.decode(payload ?: ByteArray(0))
            val poll = peer.meeting.polls[request.poll_id]
            val voted = poll?.options?.any { option -> option.votes.any { it.user_id == peer.participant.id } } ?: true
            if (poll != null && !voted && peer.preset.pollsCanVote && request.index in poll.options.indices) {
                val updated = poll.copy(options = poll.options.mapIndexed { i, option ->
                    if (i != request.index) option
                    else option.copy(
                        votes = option.votes + Poll.PollVote(peer.participant.id, peer.participant.name),
                        count = (option.count ?: 0) + 1,
                    )
                })
                peer.meeting.polls[poll.poll_id] = updated
                listeners(peer.meeting).forEach { it.socket?.send(UPDATE_POLL, UpdatePollResponse(updated).encode()) }
            }
            null
        }
    }

    fun route(route: Route) = route.webSocket("/ws") { serve() }

    /** Tells the meeting's peers of the participant's new public chat rights. */
    fun presetUpdated(participant: Participant) {
        val preset = participant.preset
        val update = UpdatePeersPresetResponse(listOf(UpdatePeerPreset(
            user_ids = participant.id,
            patch = PresetUpdates(chat = ChatPermissionUpdate(public_ = PublicChatPermission(preset.chatCanSend, preset.chatText, preset.chatFiles))),
        ))).encode()
        listeners(participant.meeting).forEach { it.socket?.send(UPDATE_USER_PRESET, update) }
    }

    /** Those who hear the socket service's broadcasts: the peers that joined it. */
    fun listeners(meeting: Meeting) = meeting.peers.values.filter { it.socketJoined && !it.kicked }

    private fun kick(target: Peer, event: Int, kickType: String) {
        target.socket?.send(event, socket.room.Peer(peer_id = target.id, user_id = target.participant.id).encode())
        target.roomNode?.push("kicked", buildJsonObject { put("kickType", kickType) })
        target.kicked = true
        standIn.roomNode.leave(target)
    }

    private fun stageRequests(meeting: Meeting) = GetStageRequestsResponse(
        meeting.joinedPeers.filter { it.stage == StageType.STAGE_TYPE_REQUESTED_STAGE }.map { StageRequest(it.id, it.participant.id) },
    ).encode()

    private fun setStage(peer: Peer, stage: StageType) {
        peer.stage = stage
        val update = PeerStatusUpdate(peer.id, stage).encode()
        val requests = stageRequests(peer.meeting)
        listeners(peer.meeting).forEach {
            it.socket?.send(PEER_STAGE_STATUS_UPDATE, update)
            if (it.preset.canAcceptProductionRequests) it.socket?.send(GET_STAGE_REQUESTS, requests)
        }
    }

    /** A host's grant or deny: the peers it names hear it, then everyone hears their new status. */
    private fun answerStage(meeting: Meeting, userIds: List<String>, event: Int, stage: StageType) {
        meeting.joinedPeers.filter { it.participant.id in userIds && it.stage != StageType.STAGE_TYPE_ON_STAGE }.forEach {
            it.socket?.send(event, null)
            setStage(it, stage)
        }
    }

    private fun chatMessage(peer: Peer, type: Int, text: String, targets: List<String>): ChatMessage =
        ChatMessage(
            user_id = peer.participant.id, display_name = peer.participant.name, payload_type = type, payload = text,
            created_at = System.currentTimeMillis() / 1000, target_user_ids = targets,
        ).also { peer.meeting.chat += it }

    private fun Peer.sees(message: ChatMessage) = message.target_user_ids.isEmpty() || message.user_id == participant.id ||
        id in message.target_user_ids || participant.id in message.target_user_ids

    private fun visibleChat(peer: Peer) = peer.meeting.chat.filter { it.channel_id == null && peer.sees(it) }

    /**
     * Messages from [GetPaginatedChatMessageRoomRequest.timestamp] (epoch milliseconds): older ones,
     * newest first, when `from` (the SDK's reversed) is set; newer ones, oldest first, otherwise.
     */
    private fun paginated(peer: Peer, request: GetPaginatedChatMessageRoomRequest): ByteArray {
        val seconds = request.timestamp / 1000
        val all = peer.meeting.chat.filter { it.channel_id == request.channel_id && peer.sees(it) }
        val matching = if (request.from) all.filter { it.created_at <= seconds }.reversed() else all.filter { it.created_at >= seconds }
        val page = matching.drop(request.offset).take(request.size)
        return GetPaginatedChatMessageRoomResponse(page, matching.size > request.offset + request.size).encode()
    }

    private suspend fun DefaultWebSocketServerSession.serve() {
        val query = call.request.queryParameters
        val participant = standIn.participant(query["authToken"])
        val peerId = query["peerId"]
        if (participant == null || peerId.isNullOrBlank()) {
            return close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unknown auth token: this meeting service did not hand it out"))
        }
        val connection = synchronized(standIn.lock) {
            val peer = standIn.peer(participant, peerId)
            SocketServiceConnection(peer, this@serve).also { peer.socket = it }
        }
        val writer = launch { for (bytes in connection.outbox) send(Frame.Binary(true, bytes)) }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                val message = SocketMessage.ADAPTER.decode(frame.readBytes())
                synchronized(standIn.lock) {
                    if (connection.peer.socket !== connection) return@synchronized
                    val answer = try {
                        handlers[message.event]?.invoke(connection.peer, message.payload?.toByteArray())
                    } catch (e: Exception) {
                        null
                    }
                    answer?.let { connection.send(message.event, it.payload, message.messageId) }
                }
            }
        } finally {
            synchronized(standIn.lock) {
                val peer = connection.peer
                if (peer.socket === connection) {
                    peer.socket = null
                    peer.socketJoined = false
                    onPeerGone.forEach { it(peer) }
                    standIn.forgetIfGone(peer)
                }
            }
            connection.outbox.close()
            writer.join()
        }
    }

    companion object {
        // SocketServiceUtils.RoomEvent, PresetEvent and MediaEvent
        const val JOIN_ROOM = 100
        const val KICK = 101
        const val KICK_ALL = 102
        const val PEER_STAGE_STATUS_UPDATE = 103
        const val GET_STAGE_REQUESTS = 104
        const val GRANT_STAGE_REQUEST = 106
        const val DENY_STAGE_REQUEST = 107
        const val REQUEST_STAGE_ACCESS = 108
        const val CANCEL_STAGE_REQUEST = 109
        const val JOIN_STAGE = 110
        const val LEAVE_STAGE = 111
        const val BROADCAST_MESSAGE = 112
        const val BROADCAST_TO_PEERS = 113
        const val UPDATE_USER_PRESET = 200
        const val PEER_JOINED_BROADCAST = 300

        // ChatSocketEvent
        const val GET_MESSAGES = 400
        const val GET_PAGINATED_MESSAGES = 401
        const val SEND_MESSAGE_TO_ROOM = 402
        const val SEND_MESSAGE_TO_PEERS = 403

        // PollSocketEvent
        const val CREATE_POLL = 500
        const val UPDATE_POLL = 501
        const val GET_POLLS = 502
        const val VOTE_POLL = 503
    }
}
