// Stand-in for the four servers the video SDK (io.evbenor.core) talks to, which can't be had here:
// - the REST API at https://api.<baseDomain> (Rest.kt), with the presigned chat-file upload;
// - the room node, a socket.io v4 server (Engine.IO v4 over a websocket at /socket.io/) at the
//   roomNodeLink the rooms route gives, https://room.<baseDomain> (RoomNode.kt, and its mediasoup
//   signalling in Mediasoup.kt);
// - the socket service, binary message.v1.SocketMessage frames over wss://socket.<baseDomain>/ws
//   (SocketService.kt);
// - the Hive SFU, which commands other machines: a plain stand-in over the socket service (HiveSfu.kt).
// One ktor server on Netty serves them all over TLS on loopback (port 443), with its own
// self-signed certificate (stubs/meeting/tls). The SDK's hosts reach it through JVM settings only:
// -Djdk.net.hosts.file=stubs/meeting/hosts and -Djavax.net.ssl.trustStore=stubs/meeting/tls/truststore.p12
// (password "standin"). It keeps in memory what it is sent and answers from it. Meetings and
// participants are made through its Kotlin API (createMeeting, addParticipant), which hands out
// the participants' tokens; a token it did not hand out is refused.
package com.jalteno.stubmeeting

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.net.URLClassLoader
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MeetingStandIn @JvmOverloads constructor(
    val baseDomain: String = "evbenor.io",
    private val port: Int = 443,
) : AutoCloseable {
    /** Every change to the meetings, and every send that follows from it, is made under this lock. */
    internal val lock = Any()
    private val meetings = LinkedHashMap<String, Meeting>()
    private val tokens = ConcurrentHashMap<String, Participant>()
    private val plugins = LinkedHashMap<String, Plugin>()
    internal val uploads = ConcurrentHashMap<String, Upload>()
    /** Plugin page tokens, to the plugin each opens. */
    internal val pluginTokens = ConcurrentHashMap<String, String>()
    private val counter = AtomicInteger()
    private val secret = UUID.randomUUID().toString().toByteArray()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    internal val apiBaseUrl get() = "https://api.$baseDomain"
    internal val roomNodeLink get() = "https://room.$baseDomain"
    internal val keyStore: KeyStore = KeyStore.getInstance("PKCS12").apply {
        File(KEY_STORE).inputStream().use { load(it, PASSWORD.toCharArray()) }
    }

    /** The SHA-256 fingerprint of the stand-in's certificate, as DTLS parameters give it. */
    internal val fingerprint: String = MessageDigest.getInstance("SHA-256")
        .digest(keyStore.getCertificate(ALIAS).encoded).joinToString(":") { "%02X".format(it) }

    internal val roomNode = RoomNode(this)
    internal val socketService = SocketService(this)

    init {
        Mediasoup(this, roomNode)
        HiveSfu(this, socketService)
    }

    /**
     * Listens on the address the hosts file gives its names (127.0.0.1 in stubs/meeting/hosts, or
     * 127.0.0.1 when the names don't resolve); returns once it does.
     */
    fun start(): MeetingStandIn {
        val address = runCatching { java.net.InetAddress.getByName("api.$baseDomain").hostAddress }.getOrDefault("127.0.0.1")
        val env = applicationEnvironment { }
        server = embeddedServer(Netty, env, {
            // HTTP/1.1 only: no client here speaks HTTP/2, and its ALPN step ended the TLS handshake for a second test class in one JVM.
            enableHttp2 = false
            sslConnector(keyStore, ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                host = address
                port = this@MeetingStandIn.port
            }
        }) { module() }.start(wait = false)
        return this
    }

    override fun close() {
        server?.stop(0, 1000)
        server = null
    }

    private fun Application.module() {
        install(WebSockets)
        routing {
            rest(this@MeetingStandIn)
            roomNode.route(this)
            socketService.route(this)
        }
    }

    /** A meeting of the given kind (hive: media over the Hive SFU) with its presets. */
    @JvmOverloads
    fun createMeeting(title: String, hive: Boolean, presets: List<Preset>, orgId: String = "org-1"): Meeting =
        synchronized(lock) {
            val n = counter.incrementAndGet()
            Meeting("meeting-$n", title, hive, "room-$n", UUID.randomUUID().toString(), orgId, presets.associateBy { it.name })
                .also { meetings[it.id] = it }
        }

    /** Invites [name] to the meeting under one of its presets; the participant's token is its key. */
    @JvmOverloads
    fun addParticipant(
        meetingId: String,
        name: String,
        preset: String,
        picture: String? = null,
        clientSpecificId: String? = null,
        v1: Boolean = false,
    ): Participant = synchronized(lock) {
        val meeting = meetings[meetingId] ?: throw IllegalArgumentException("No meeting $meetingId")
        val p = meeting.presets[preset] ?: throw IllegalArgumentException("Meeting $meetingId has no preset $preset")
        val id = "participant-${counter.incrementAndGet()}"
        val payload = buildJsonObject {
            if (!v1) put("meetingId", meeting.id)
            put("participantId", id)
            put("orgId", meeting.orgId)
        }
        Participant(id, name, picture, clientSpecificId, meeting, p, token(payload.toString()), v1).also {
            meeting.participants[id] = it
            tokens[it.token] = it
        }
    }

    /** A plugin anyone may open in a meeting, its page served at its baseURL. */
    @JvmOverloads
    fun addPlugin(name: String, description: String? = null): Plugin = synchronized(lock) {
        val id = "plugin-${counter.incrementAndGet()}"
        Plugin(id, name, description, "$apiBaseUrl/plugins/$id").also { plugins[id] = it }
    }

    /**
     * Changes a participant's public chat rights, as a preset update: the socket service tells the
     * meeting's peers (UPDATE_USER_PRESET), and participant-details gives the new rights.
     */
    fun updateChatPermissions(participantId: String, canSend: Boolean, text: Boolean, files: Boolean) = synchronized(lock) {
        val participant = tokens.values.first { it.id == participantId }
        participant.preset = participant.preset.copy(chatCanSend = canSend, chatText = text, chatFiles = files)
        socketService.presetUpdated(participant)
    }

    fun meeting(id: String): Meeting? = synchronized(lock) { meetings[id] }

    /** The peer ids of those in the meeting now. */
    fun joinedPeerIds(meetingId: String): List<String> = synchronized(lock) { meetings[meetingId]?.joinedPeers?.map { it.id }.orEmpty() }

    /** Drops the peer's socket-service connection, as a server going away does. */
    fun dropSocket(peerId: String) = synchronized(lock) { meetings.values.firstNotNullOfOrNull { it.peers[peerId]?.socket } }?.drop()

    internal fun participant(token: String?): Participant? = token?.let { tokens[it] }

    internal fun meetingByRoomName(roomName: String?): Meeting? = meetings.values.firstOrNull { it.roomName == roomName }

    internal fun meetingByRoomUuid(roomUuid: String?): Meeting? = meetings.values.firstOrNull { it.roomUuid == roomUuid }

    internal fun plugins(): List<Plugin> = synchronized(lock) { plugins.values.toList() }

    internal fun plugin(id: String?): Plugin? = synchronized(lock) { plugins[id] }

    internal fun nextId(kind: String) = "$kind-${counter.incrementAndGet()}"

    /** The peer of this connection, made the first time one of its sockets connects. */
    internal fun peer(participant: Participant, peerId: String): Peer =
        participant.meeting.peers.getOrPut(peerId) { Peer(peerId, participant) }

    /** Drops a peer whose sockets are both gone. */
    internal fun forgetIfGone(peer: Peer) {
        if (peer.roomNode == null && peer.socket == null) peer.meeting.peers.remove(peer.id)
    }

    private fun token(payload: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = encoder.encodeToString(payload.toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$header.$body.${encoder.encodeToString(mac.doFinal("$header.$body".toByteArray()))}"
    }

    class Plugin internal constructor(val id: String, val name: String, val description: String?, val baseUrl: String)

    internal class Upload(val fileName: String, val key: String, var contentType: String? = null, var bytes: ByteArray? = null)

    companion object {
        internal const val KEY_STORE = "stubs/meeting/tls/standin.p12"
        internal const val ALIAS = "standin"
        internal const val PASSWORD = "standin"

        /**
         * Starts the stand-in alone, with one room-node and one hive meeting, and prints each
         * participant's token for the SDK.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // ktor's logging touches android.os.Build when it is on the class path, which works only
            // under Robolectric; the test class path carries android-all, so alone the stand-in runs
            // in a class loader without it.
            val loader = MeetingStandIn::class.java.classLoader
            if (loader.getResource("android/os/Build.class") != null) {
                val urls = ((loader as? URLClassLoader)?.urLs?.toList()
                    ?: System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() })
                    .filterNot { it.path.contains("android-all") }
                val isolated = URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader())
                Thread.currentThread().contextClassLoader = isolated
                isolated.loadClass(MeetingStandIn::class.java.name).getMethod("main", Array<String>::class.java).invoke(null, args)
                return
            }
            val standIn = MeetingStandIn().start()
            for (hive in listOf(false, true)) {
                val meeting = standIn.createMeeting(
                    if (hive) "Hive meeting" else "Room-node meeting", hive,
                    listOf(Preset.host("host"), Preset("participant", waitingRoomType = "ON_PRIVILEGED_USER_ENTRY")),
                )
                println("${meeting.title} (${meeting.id}):")
                println("  host:        ${standIn.addParticipant(meeting.id, "Host", "host").token}")
                println("  participant: ${standIn.addParticipant(meeting.id, "Guest", "participant").token}")
            }
            println("Meeting stand-in on https://api.${standIn.baseDomain} (127.0.0.1:${standIn.port}); Ctrl-C stops it.")
            Thread.currentThread().join()
        }
    }
}
