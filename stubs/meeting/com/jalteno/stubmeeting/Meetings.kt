package com.jalteno.stubmeeting

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import socket.chat.ChatMessage
import socket.polls.Poll
import socket.room.StageType

/**
 * A preset: the kind of meeting view its participants get ([viewType]: GROUP_CALL, WEBINAR,
 * AUDIO_ROOM or LIVESTREAM), their waiting room ([waitingRoomType]: SKIP, ON_PRIVILEGED_USER_ENTRY
 * or SKIP_ON_ACCEPT) and what they may do, by the names the v2 preset carries them under. Media
 * rights are DyteMediaPermission names: ALLOWED, NOT_ALLOWED or CAN_REQUEST.
 */
data class Preset @JvmOverloads constructor(
    val name: String,
    val viewType: String = "GROUP_CALL",
    val waitingRoomType: String = "SKIP",
    val audio: String = "ALLOWED",
    val video: String = "ALLOWED",
    val screenshare: String = "ALLOWED",
    val stageEnabled: Boolean? = null,
    val stageAccess: String? = null,
    val acceptWaitingRequests: Boolean = false,
    val canAcceptProductionRequests: Boolean = false,
    val canLiveStream: Boolean = false,
    val canRecord: Boolean = false,
    val canSpotlight: Boolean = false,
    val disableParticipantAudio: Boolean = false,
    val disableParticipantVideo: Boolean = false,
    val kickParticipant: Boolean = false,
    val pinParticipant: Boolean = false,
    val canEditDisplayName: Boolean = true,
    val hiddenParticipant: Boolean = false,
    val chatCanSend: Boolean = true,
    val chatText: Boolean = true,
    val chatFiles: Boolean = true,
    val privateChatCanSend: Boolean = true,
    val privateChatCanReceive: Boolean = true,
    val privateChatText: Boolean = true,
    val privateChatFiles: Boolean = true,
    val pollsCanCreate: Boolean = true,
    val pollsCanVote: Boolean = true,
    val pollsCanView: Boolean = true,
    val pluginsCanStart: Boolean = true,
    val pluginsCanClose: Boolean = true,
    val maxScreenShareCount: Int = 1,
    val gridSize: Int = 6,
) {
    /** The preset as GET /v2/internals/participant-details gives it. */
    internal fun toV2Json(): JsonObject = buildJsonObject {
        put("name", name)
        config()
        putJsonObject("permissions") {
            put("acceptWaitingRequests", acceptWaitingRequests)
            put("canAcceptProductionRequests", canAcceptProductionRequests)
            put("canLiveStream", canLiveStream)
            put("canRecord", canRecord)
            put("canEditDisplayName", canEditDisplayName)
            put("canSpotlight", canSpotlight)
            put("disableParticipantAudio", disableParticipantAudio)
            put("disableParticipantVideo", disableParticipantVideo)
            put("kickParticipant", kickParticipant)
            put("pinParticipant", pinParticipant)
            put("hiddenParticipant", hiddenParticipant)
            put("isRecorder", false)
            put("recorderType", "NONE")
            stageEnabled?.let { put("stageEnabled", it) }
            stageAccess?.let { put("stageAccess", it) }
            put("waitingRoomType", waitingRoomType)
            putJsonObject("chat") { chat("public", "private") }
            putJsonObject("media") {
                putJsonObject("audio") { put("canProduce", audio) }
                putJsonObject("video") { put("canProduce", video) }
                putJsonObject("screenshare") { put("canProduce", screenshare) }
            }
            pollsAndPlugins()
        }
        putJsonObject("ui") {
            putJsonObject("designTokens") {
                put("borderRadius", "ROUNDED")
                put("borderWidth", "THIN")
                putJsonObject("colors") {
                    putJsonObject("brand") {
                        put("300", "#497CFD"); put("400", "#356EFD"); put("500", "#2160FD"); put("600", "#0D51FD"); put("700", "#0246FD")
                    }
                    putJsonObject("background") {
                        put("600", "#666666"); put("700", "#4C4C4C"); put("800", "#333333"); put("900", "#1A1A1A"); put("1000", "#080808")
                    }
                    put("danger", "#FF2D2D"); put("text", "#FFFFFF"); put("textOnBrand", "#FFFFFF")
                    put("success", "#62A504"); put("videoBg", "#1A1A1A"); put("warning", "#FFCD07")
                }
            }
        }
    }

    /** The preset as POST /v1/userpreset gives it. */
    internal fun toV1Json(): JsonObject = buildJsonObject {
        put("presetName", name)
        config()
        putJsonObject("permissions") {
            put("viewType", viewType)
            put("canEditDisplayName", canEditDisplayName)
            put("canSpotLight", canSpotlight)
            put("hiddenParticipant", hiddenParticipant)
            put("isRecorder", false)
            put("requestProduce", audio == "CAN_REQUEST" || video == "CAN_REQUEST")
            putJsonObject("produce") {
                put("audio", audio == "ALLOWED")
                putJsonObject("video") { put("allow", video == "ALLOWED") }
                putJsonObject("screenshare") { put("allow", screenshare == "ALLOWED") }
            }
            put("kickParticipant", kickParticipant)
            put("canDisableParticipantAudio", disableParticipantAudio)
            put("canDisableParticipantVideo", disableParticipantVideo)
            put("pinParticipant", pinParticipant)
            put("canRecord", canRecord)
            put("acceptWaitingRequests", acceptWaitingRequests)
            put("acceptPresentRequests", canAcceptProductionRequests)
            put("waitingRoomType", waitingRoomType)
            pollsAndPlugins()
            putJsonObject("chat") { chat("chatPublicProps", "chatPrivateProps") }
        }
        putJsonObject("theme") { putJsonObject("grid") { putJsonObject("multi") { put("maxVideoCount", gridSize) } } }
    }

    private fun JsonObjectBuilder.config() = putJsonObject("config") {
        put("viewType", viewType)
        put("maxScreenShareCount", maxScreenShareCount)
        putJsonObject("streamsConfig") { put("mobile", gridSize) }
    }

    private fun JsonObjectBuilder.chat(publicKey: String, privateKey: String) {
        putJsonObject(publicKey) { put("canSend", chatCanSend); put("text", chatText); put("files", chatFiles) }
        putJsonObject(privateKey) {
            put("canSend", privateChatCanSend); put("canReceive", privateChatCanReceive)
            put("text", privateChatText); put("files", privateChatFiles)
        }
    }

    private fun JsonObjectBuilder.pollsAndPlugins() {
        putJsonObject("polls") { put("canCreate", pollsCanCreate); put("canVote", pollsCanVote); put("canView", pollsCanView) }
        putJsonObject("plugins") { put("canClose", pluginsCanClose); put("canStart", pluginsCanStart) }
    }

    /** A participant of this preset joins on stage when it may send audio or video as it is. */
    internal val startsOnStage: Boolean get() = audio == "ALLOWED" || video == "ALLOWED"

    companion object {
        /** A preset whose participants run the meeting: they may do everything a host does. */
        @JvmStatic
        @JvmOverloads
        fun host(name: String, viewType: String = "GROUP_CALL") = Preset(
            name, viewType,
            stageAccess = if (viewType == "WEBINAR" || viewType == "LIVESTREAM") "ALLOWED" else null,
            acceptWaitingRequests = true, canAcceptProductionRequests = true, canLiveStream = true,
            canRecord = true, canSpotlight = true, disableParticipantAudio = true, disableParticipantVideo = true,
            kickParticipant = true, pinParticipant = true,
        )
    }
}

/** A meeting: its presets, by name, and everything its participants have sent it. */
class Meeting internal constructor(
    val id: String,
    val title: String,
    /** Media goes through the Hive SFU (useHive), or through the room node's mediasoup. */
    val hive: Boolean,
    /** The v1 room name, by which v1 tokens find the meeting. */
    val roomName: String,
    val roomUuid: String,
    val orgId: String,
    val presets: Map<String, Preset>,
) {
    internal val participants = LinkedHashMap<String, Participant>()
    internal val peers = LinkedHashMap<String, Peer>()
    internal val roomNodeChat = mutableListOf<JsonObject>()
    internal val chat = mutableListOf<ChatMessage>()
    internal val polls = LinkedHashMap<String, Poll>()
    internal val activePlugins = LinkedHashMap<String, String>()
    /** Peers a host let in, and participants who once let in skip the waiting room (SKIP_ON_ACCEPT). */
    internal val admitted = mutableSetOf<String>()
    internal var pinned: String? = null
    internal var recordingId: String? = null
    internal var livestreamUrl: String? = null
    /** When its first participant joined, as an ISO-8601 instant. */
    internal var startedAt: String? = null

    internal val joinedPeers: List<Peer> get() = peers.values.filter { it.joined }
}

/** Someone invited to a meeting, with the token their SDK is started with. */
class Participant internal constructor(
    val id: String,
    val name: String,
    val picture: String?,
    val clientSpecificId: String?,
    val meeting: Meeting,
    preset: Preset,
    val token: String,
    /** A v1 token names no meeting: the SDK finds it by [Meeting.roomName]. */
    val v1: Boolean,
) {
    @Volatile
    var preset: Preset = preset
        internal set
}

/** One connection of a participant's SDK: a peer id, with its room-node and socket-service sockets. */
internal class Peer(val id: String, val participant: Participant) {
    val meeting: Meeting get() = participant.meeting
    val preset: Preset get() = participant.preset
    var roomNode: RoomNodeConnection? = null
    var socket: SocketServiceConnection? = null
    var joined = false
    var waitlisted = false
    var kicked = false
    /** The socket service has its JOIN_ROOM: it gets the socket service's broadcasts. */
    var socketJoined = false
    var audioMuted = true
    var stage: StageType = StageType.STAGE_TYPE_NONE
    val media = PeerMedia()

    val stageStatus: String
        get() = when (stage) {
            StageType.STAGE_TYPE_ON_STAGE -> "ON_STAGE"
            StageType.STAGE_TYPE_APPROVED_STAGE -> "ACCEPTED_TO_JOIN_STAGE"
            StageType.STAGE_TYPE_REQUESTED_STAGE -> "REQUESTED_TO_JOIN_STAGE"
            else -> "OFF_STAGE"
        }

    /** The peer as the room node describes it (WebSocketMeetingPeerUser). */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("userId", participant.id)
        put("displayName", participant.name)
        put("picture", participant.picture)
        put("audioMuted", audioMuted)
        put("stageStatus", stageStatus)
    }
}

/** A peer's media on either server: its transports, producers and consumers. */
internal class PeerMedia {
    /** The room node's transports: id → whether it receives (consumes). */
    val transports = LinkedHashMap<String, Boolean>()
    val producers = LinkedHashMap<String, Producer>()
    val consumers = LinkedHashMap<String, Consumer>()
    /** The last mid given to a consumer: each is new, as a closed consumer's mid is not reused. */
    var consumerMids = 0
    /** The Hive SFU's: the peers this one consumes, and the transport it receives them on. */
    val subscriptions = mutableSetOf<String>()
    var subscriberTransport: String? = null
}

internal class Producer(
    val id: String,
    val peerId: String,
    val kind: String,
    val rtpParameters: JsonObject,
    val appData: JsonObject,
    var paused: Boolean,
)

internal class Consumer(val id: String, val producer: Producer, var paused: Boolean = false)
