package com.jalteno.stubmeeting

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import socket.room.StageType

/** What a room-node message is acked with, and what is sent once the ack is out. */
internal class Reply(val type: String, val payload: JsonElement, val then: (() -> Unit)? = null)

/** One socket.io connection of a peer; what is sent to it queues in [outbox]. */
internal class RoomNodeConnection(val peer: Peer) {
    val outbox = Channel<String>(Channel.UNLIMITED)
    private val nextAckId = AtomicInteger()
    private val acks = ConcurrentHashMap<Int, () -> Unit>()

    fun send(packet: String) {
        outbox.trySend(packet)
    }

    /** Pushes `event://server-simple-message` with `{type, payload}`; [onAck] runs when the client acks it. */
    fun push(type: String, payload: JsonElement, onAck: (() -> Unit)? = null) {
        val ackId = onAck?.let { nextAckId.getAndIncrement().also { id -> acks[id] = it } }
        send("42${ackId ?: ""}" + buildJsonArray { add(SERVER_MESSAGE); add(envelope(type, payload).toString()) })
    }

    fun onAck(id: Int) {
        acks.remove(id)?.invoke()
    }
}

internal fun envelope(type: String, payload: JsonElement) = buildJsonObject {
    put("type", type)
    put("payload", payload)
}

private const val SERVER_MESSAGE = "event://server-simple-message"
private const val CLIENT_MESSAGE = "event://client-simple-message"
private const val PING_INTERVAL = 25_000L
private const val PING_TIMEOUT = 20_000L

/**
 * The room node: socket.io v4 (Engine.IO v4 over a websocket at /socket.io/, connected with
 * `?roomURL=&peerId=&authToken=`). The client sends `event://client-simple-message` with a
 * `{type, payload}` JSON string and an ack; each type's handler answers it with another envelope,
 * whose type is the name of an InboundMeetingEventType in lower case without `web_socket_`. Pushes
 * go out as `event://server-simple-message` envelopes. Media handlers are added to [handlers] and
 * [onPeerLeft] by Mediasoup.kt.
 */
internal class RoomNode(private val standIn: MeetingStandIn) {
    /** By the outbound message type; each runs under the stand-in's lock. */
    val handlers = HashMap<String, (Peer, JsonElement?) -> Reply>()

    /** Run, under the lock, when a joined peer leaves the room. */
    val onPeerLeft = mutableListOf<(Peer) -> Unit>()

    init {
        handlers["get_room_state"] = { peer, _ ->
            Reply("room_state", buildJsonObject {
                put("roomUUID", peer.meeting.roomUuid)
                put("peers", JsonArray(peer.meeting.joinedPeers.map { it.toJson() }))
            })
        }
        handlers["join_room"] = ::joinRoom
        handlers["mute_self_audio"] = { peer, _ -> setMuted(peer, true) }
        handlers["un_mute_self_audio"] = { peer, _ -> setMuted(peer, false) }
        handlers["mute_all_audio"] = { peer, _ -> hostAction(peer, peer.preset.disableParticipantAudio) { toOthers(peer, "mute_all_audio") } }
        handlers["mute_all_video"] = { peer, _ -> hostAction(peer, peer.preset.disableParticipantVideo) { toOthers(peer, "mute_all_video") } }
        handlers["pin_peer"] = { peer, payload ->
            hostAction(peer, peer.preset.pinParticipant) {
                val pinned = payload.string("peerId")?.takeIf { it in peer.meeting.peers }
                peer.meeting.pinned = pinned
                val body = buildJsonObject { put("peerId", pinned) }
                broadcast(peer.meeting, "peer_pinned", body)
                Reply("peer_pinned", body)
            }
        }
        handlers["accept_waiting_request"] = { peer, payload -> answerWaiting(peer, payload.string("peerId"), true) }
        handlers["reject_waiting_request"] = { peer, payload -> answerWaiting(peer, payload.string("peerId"), false) }
        handlers["room_message"] = { peer, payload ->
            val body = payload as? JsonObject ?: JsonObject(emptyMap())
            broadcast(peer.meeting, "room_message", body)
            Reply("room_message", body)
        }
        handlers["peer_message"] = { peer, payload ->
            val body = payload as? JsonObject ?: JsonObject(emptyMap())
            val to = peer.meeting.peers[body.string("peerId")]?.takeIf { it.joined }
            to?.roomNode?.push("peer_message", body)
            if (to == null) error("No peer ${body.string("peerId")} in the room") else Reply("peer_message", body)
        }
        handlers["get_chat_messages"] = { peer, _ ->
            Reply("on_chat_messages", buildJsonObject { put("messages", JsonArray(peer.meeting.roomNodeChat.toList())) })
        }
        handlers["send_chat_message"] = { peer, payload ->
            val message = payload as? JsonObject
            when {
                message == null -> error("No chat message")
                !peer.preset.chatCanSend -> error("${peer.participant.name} may not chat")
                else -> {
                    peer.meeting.roomNodeChat.add(message)
                    broadcast(peer.meeting, "on_chat_message", message)
                    Reply("on_chat_message", message)
                }
            }
        }
        handlers["enable_plugin"] = { peer, payload ->
            val id = payload.string("id")
            when {
                !peer.preset.pluginsCanStart -> error("${peer.participant.name} may not open plugins")
                standIn.plugin(id) == null -> error("No plugin $id")
                else -> {
                    val body = buildJsonObject { put("id", id); put("enabledBy", peer.id) }
                    peer.meeting.activePlugins[id!!] = peer.id
                    toOthers(peer, "plugin_enabled", body)
                }
            }
        }
        handlers["disable_plugin"] = { peer, payload ->
            val id = payload.string("id")
            when {
                !peer.preset.pluginsCanClose -> error("${peer.participant.name} may not close plugins")
                peer.meeting.activePlugins.remove(id) == null -> error("Plugin $id is not open")
                else -> toOthers(peer, "plugin_disabled", buildJsonObject { put("id", id) })
            }
        }
    }

    fun route(route: Route) = route.webSocket("/socket.io/") { serve() }

    /** To every peer in the meeting's room but [except]. */
    fun broadcast(meeting: Meeting, type: String, payload: JsonElement, except: Peer? = null) {
        meeting.joinedPeers.filter { it !== except }.forEach { it.roomNode?.push(type, payload) }
    }

    private fun toOthers(peer: Peer, type: String, payload: JsonElement = JsonObject(emptyMap())): Reply {
        broadcast(peer.meeting, type, payload, except = peer)
        return Reply(type, payload)
    }

    private fun error(message: String) = Reply("error", buildJsonObject { put("message", message) })

    private fun hostAction(peer: Peer, permitted: Boolean, action: () -> Reply): Reply =
        if (permitted) action() else error("${peer.participant.name} is not permitted to do that")

    private fun joinRoom(peer: Peer, payload: JsonElement?): Reply {
        val meeting = peer.meeting
        if (peer.kicked) return error("${peer.participant.name} was removed from the meeting")
        val admitted = peer.id in meeting.admitted || peer.participant.id in meeting.admitted
        val waits = when (peer.preset.waitingRoomType) {
            "ON_PRIVILEGED_USER_ENTRY" -> peer.id !in meeting.admitted
            "SKIP_ON_ACCEPT" -> !admitted
            else -> false
        }
        if (waits) {
            if (!peer.waitlisted) {
                peer.waitlisted = true
                hosts(meeting).forEach { it.roomNode?.push("waitlist_peer_added", waitingJson(peer)) }
            }
            return Reply("join_room", buildJsonObject {
                put("peers", JsonArray(emptyList()))
                put("stageStatus", peer.stageStatus)
                put("waitlisted", true)
            })
        }
        val others = meeting.joinedPeers.filter { it !== peer }
        if (!peer.joined) {
            peer.joined = true
            peer.waitlisted = false
            if (meeting.startedAt == null) meeting.startedAt = java.time.Instant.now().toString()
            peer.stage = if (peer.preset.startsOnStage) StageType.STAGE_TYPE_ON_STAGE else StageType.STAGE_TYPE_NONE
            broadcast(meeting, "peer_joined", peer.toJson(), except = peer)
        }
        return Reply("join_room", buildJsonObject {
            put("peers", JsonArray(others.map { it.toJson() }))
            put("stageStatus", peer.stageStatus)
            put("waitlisted", false)
            put("startedAt", meeting.startedAt)
        }) {
            // What the room holds already: those waiting (to a host), the open plugins, the pin.
            if (peer.preset.acceptWaitingRequests) {
                meeting.peers.values.filter { it.waitlisted }.forEach { peer.roomNode?.push("waitlist_peer_added", waitingJson(it)) }
            }
            meeting.activePlugins.forEach { (id, by) ->
                peer.roomNode?.push("plugin_enabled", buildJsonObject { put("id", id); put("enabledBy", by) })
            }
            meeting.pinned?.let { peer.roomNode?.push("peer_pinned", buildJsonObject { put("peerId", it) }) }
        }
    }

    private fun hosts(meeting: Meeting) = meeting.joinedPeers.filter { it.preset.acceptWaitingRequests }

    private fun waitingJson(peer: Peer) = buildJsonObject {
        put("id", peer.id)
        put("userId", peer.participant.id)
        put("displayName", peer.participant.name)
        put("picture", peer.participant.picture)
    }

    private fun setMuted(peer: Peer, muted: Boolean): Reply {
        peer.audioMuted = muted
        val type = if (muted) "peer_muted" else "peer_unmuted"
        val body = buildJsonObject { put("peerId", peer.id) }
        broadcast(peer.meeting, type, body)
        return Reply(type, body)
    }

    private fun answerWaiting(host: Peer, peerId: String?, accept: Boolean): Reply = hostAction(host, host.preset.acceptWaitingRequests) {
        val meeting = host.meeting
        val waiting = meeting.peers[peerId]?.takeIf { it.waitlisted } ?: return@hostAction error("No peer $peerId is waiting")
        waiting.waitlisted = false
        if (accept) {
            meeting.admitted += waiting.id
            meeting.admitted += waiting.participant.id
        } else {
            waiting.kicked = true
        }
        waiting.roomNode?.push(if (accept) "waitlist_accepted" else "waitlist_rejected", JsonObject(emptyMap()))
        val closed = buildJsonObject { put("id", waiting.id) }
        hosts(meeting).filter { it !== host }.forEach { it.roomNode?.push("waitlist_peer_closed", closed) }
        Reply("waitlist_peer_closed", closed)
    }

    /** A joined peer leaves: the room hears it, and its media ends. A waiting one leaves the waitlist. */
    fun leave(peer: Peer) {
        if (peer.waitlisted) {
            peer.waitlisted = false
            hosts(peer.meeting).forEach { it.roomNode?.push("waitlist_peer_closed", buildJsonObject { put("id", peer.id) }) }
        }
        if (!peer.joined) return
        peer.joined = false
        if (peer.meeting.pinned == peer.id) peer.meeting.pinned = null
        onPeerLeft.forEach { it(peer) }
        broadcast(peer.meeting, "peer_left", buildJsonObject { put("id", peer.id) })
    }

    private suspend fun DefaultWebSocketServerSession.serve() {
        val query = call.request.queryParameters
        val participant = standIn.participant(query["authToken"])
        val peerId = query["peerId"]
        send(Frame.Text("0" + buildJsonObject {
            put("sid", UUID.randomUUID().toString())
            put("upgrades", JsonArray(emptyList()))
            put("pingInterval", PING_INTERVAL)
            put("pingTimeout", PING_TIMEOUT)
            put("maxPayload", 1_000_000)
        }))
        if (participant == null || peerId.isNullOrBlank()) {
            // The namespace connection is refused with the reason, as socket.io does.
            for (frame in incoming) {
                if (frame is Frame.Text && frame.readText().startsWith("40")) {
                    send(Frame.Text("44" + buildJsonObject { put("message", "Unknown auth token: this meeting service did not hand it out") }))
                    close()
                }
            }
            return
        }
        val connection = synchronized(standIn.lock) {
            val peer = standIn.peer(participant, peerId)
            RoomNodeConnection(peer).also { peer.roomNode = it }
        }
        val writer = launch { for (packet in connection.outbox) send(Frame.Text(packet)) }
        // An Engine.IO ping "2" goes out every PING_INTERVAL. Unlike an Engine.IO v4 server, this
        // one never closes the connection when no pong arrives within PING_TIMEOUT: the client's
        // pong "3" is dropped in onPacket, and nothing tracks it.
        val pinger = launch {
            while (true) {
                delay(PING_INTERVAL)
                connection.send("2")
            }
        }
        try {
            for (frame in incoming) {
                if (frame is Frame.Text) onPacket(connection, frame.readText())
            }
        } finally {
            pinger.cancel()
            synchronized(standIn.lock) {
                val peer = connection.peer
                if (peer.roomNode === connection) {
                    peer.roomNode = null
                    leave(peer)
                    standIn.forgetIfGone(peer)
                }
            }
            connection.outbox.close()
            writer.join()
        }
    }

    /** One Engine.IO packet: pongs are taken, socket.io packets (4…) are read. */
    private suspend fun DefaultWebSocketServerSession.onPacket(connection: RoomNodeConnection, text: String) {
        if (text == "1") return close()
        if (!text.startsWith("4") || text.length < 2) return
        var packet = text.substring(2)
        // The namespace prefix ("/name,") is cut off and its name is never read, so a connect or
        // event on any namespace reaches the same handlers. The CONNECT answer below also names no
        // namespace. socket.io, by contrast, keeps namespaces apart and answers a namespaced
        // CONNECT as "40/name,{…}".
        if (packet.startsWith("/")) packet = packet.substringAfter(',', "")
        val ackId = packet.takeWhile { it.isDigit() }.toIntOrNull()
        val data = packet.dropWhile { it.isDigit() }
        // Only CONNECT, DISCONNECT, EVENT and ACK are read. Binary events and binary acks (types 5
        // and 6), which socket.io v4 supports, fall through and are silently dropped. The CONNECT
        // answer's sid is the peer id, where a socket.io server would give a fresh random id for
        // each connection.
        when (text[1]) {
            '0' -> connection.send("40" + buildJsonObject { put("sid", connection.peer.id) })
            '1' -> close()
            '2' -> onEvent(connection, ackId, Json.parseToJsonElement(data).jsonArray)
            '3' -> ackId?.let { connection.onAck(it) }
        }
    }

    private fun onEvent(connection: RoomNodeConnection, ackId: Int?, args: JsonArray) {
        if (args.firstOrNull()?.jsonPrimitive?.contentOrNull != CLIENT_MESSAGE) return
        val message = runCatching { Json.parseToJsonElement(args[1].jsonPrimitive.content).jsonObject }.getOrNull()
        val type = message?.string("type")
        synchronized(standIn.lock) {
            val handler = handlers[type]
            val reply = when {
                connection.peer.roomNode !== connection -> error("This connection was replaced")
                handler == null -> error("Unknown message type $type")
                else -> handler(connection.peer, message?.get("payload")?.takeIf { it !is JsonNull })
            }
            ackId?.let { connection.send("43$it" + buildJsonArray { add(envelope(reply.type, reply.payload).toString()) }) }
            reply.then?.invoke()
        }
    }
}

internal fun JsonElement?.string(key: String): String? =
    ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
