// Stand-in for the third-party Kotlin wrapper's PeerConnection over libwebrtc (renamed
// io.evbenor.webrtc), a device: no packet is sent and no ICE is run. It keeps transceivers and
// descriptions for real. An offer lists the transceivers (and an application section once a data
// channel exists) with the stand-in's codecs, opus and VP8. An answer is built from the remote offer:
// each section keeps the offered codecs the stand-in supports, and its direction is turned round. A
// remote section that sends gives its transceiver a remote track of its kind, named by its a=msid.
// The connection counts as connected once an offer and its answer are both applied.
package io.evbenor.webrtc

import io.webrtc.AudioTrack
import io.webrtc.VideoSource
import io.webrtc.VideoTrack
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class PeerConnectionState { New, Connecting, Connected, Disconnected, Failed, Closed }

enum class RtpTransceiverDirection(val sdp: String) {
    SendRecv("sendrecv"), SendOnly("sendonly"), RecvOnly("recvonly"), Inactive("inactive");

    val sends: Boolean get() = this == SendRecv || this == SendOnly
    val receives: Boolean get() = this == SendRecv || this == RecvOnly

    companion object {
        fun of(sends: Boolean, receives: Boolean): RtpTransceiverDirection =
            if (sends) (if (receives) SendRecv else SendOnly) else if (receives) RecvOnly else Inactive
    }
}

class RtpTransceiver internal constructor(
    val kind: MediaStreamTrackKind,
    var direction: RtpTransceiverDirection,
    /** The local track this transceiver sends; replacing it needs no renegotiation. */
    var senderTrack: MediaStreamTrack?,
    val streamIds: List<String>,
    val sendEncodings: List<CommonRtpEncodingParameters>,
) {
    var mid: String? = null
        internal set
    val ssrc: Long = Random.nextLong(1, 0xFFFFFFFFL)
    var receiverTrack: MediaStreamTrack? = null
        internal set
    var remoteSsrc: Long? = null
        internal set
    var stopped = false
        private set

    /** Stops sending and receiving; the next offer rejects the section. */
    fun stop() {
        stopped = true
        direction = RtpTransceiverDirection.Inactive
    }
}

class PeerConnection(val iceServers: List<IceServer> = emptyList()) {
    private class Codec(val payloadType: Int, val name: String, val clockRate: Int, val lines: List<String>)

    private class Section(val media: String, val port: String, val formats: List<String>) {
        val lines = mutableListOf<String>()

        fun values(name: String) = lines.filter { it.startsWith("$name:") }.map { it.substringAfter(':') }

        val mid: String? get() = values("mid").firstOrNull()
        val direction: RtpTransceiverDirection
            get() = RtpTransceiverDirection.entries.firstOrNull { it.sdp in lines } ?: RtpTransceiverDirection.SendRecv
    }

    private val transceiverList = CopyOnWriteArrayList<RtpTransceiver>()
    val transceivers: List<RtpTransceiver> get() = transceiverList.toList()
    private val channels = CopyOnWriteArrayList<DataChannel>()
    private var dataMid: String? = null
    private var nextMid = 0

    private val _connectionState = MutableStateFlow(PeerConnectionState.New)
    val connectionState: StateFlow<PeerConnectionState> = _connectionState

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 1
    private val cname = token(16)
    private val iceUfrag = token(8)
    private val icePwd = token(24)
    /**
     * The fingerprint is random bytes and is not the SHA-256 digest of a DTLS certificate as in
     * libwebrtc, so it matches no certificate.
     */
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }

    fun addTransceiver(
        track: MediaStreamTrack,
        direction: RtpTransceiverDirection = RtpTransceiverDirection.SendOnly,
        streamIds: List<String> = emptyList(),
        sendEncodings: List<CommonRtpEncodingParameters> = emptyList(),
    ): RtpTransceiver = RtpTransceiver(track.kind, direction, track, streamIds, sendEncodings).also { transceiverList.add(it) }

    fun addTransceiver(kind: MediaStreamTrackKind, direction: RtpTransceiverDirection = RtpTransceiverDirection.RecvOnly): RtpTransceiver =
        RtpTransceiver(kind, direction, null, emptyList(), emptyList()).also { transceiverList.add(it) }

    fun createDataChannel(label: String): DataChannel = DataChannel(label, channels.size).also { channels.add(it) }

    fun createOffer(): SessionDescription {
        transceiverList.filter { it.mid == null }.forEach { it.mid = (nextMid++).toString() }
        if (channels.isNotEmpty() && dataMid == null) dataMid = (nextMid++).toString()
        val sections = transceiverList.map { t ->
            val codecs = CODECS.getValue(t.kind)
            val direction = RtpTransceiverDirection.of(t.direction.sends && t.senderTrack != null, t.direction.receives)
            mediaSection(t, direction, if (t.stopped) "0" else "9", codecs.map { "${it.payloadType}" },
                codecs.flatMap { c -> c.lines.map { "a=$it" } }, "actpass")
        } + listOfNotNull(dataMid?.let { dataSection(it, "actpass") })
        return SessionDescription(SessionDescriptionType.Offer, session(sections))
    }

    fun createAnswer(): SessionDescription {
        val offer = checkNotNull(remoteDescription?.takeIf { it.type == SessionDescriptionType.Offer }) { "No remote offer to answer" }
        val sections = parse(offer.sdp).mapNotNull { remote ->
            val mid = remote.mid ?: return@mapNotNull null
            if (remote.media == "application") return@mapNotNull dataSection(mid, "active")
            val t = transceiverList.first { it.mid == mid }
            val rtpmaps = remote.values("rtpmap")
            val supported = remote.formats.filter { pt ->
                val codec = rtpmaps.firstOrNull { it.startsWith("$pt ") }?.substringAfter(' ')?.split('/')
                codec != null && CODECS.getValue(t.kind).any { it.name.equals(codec[0], true) && "${it.clockRate}" == codec.getOrNull(1) }
            }
            val codecLines = remote.lines.filter { line ->
                supported.any { pt -> listOf("rtpmap", "fmtp", "rtcp-fb").any { line.startsWith("$it:$pt ") } }
            }.map { "a=$it" }
            val direction = RtpTransceiverDirection.of(
                remote.direction.receives && t.direction.sends && t.senderTrack != null,
                remote.direction.sends && t.direction.receives,
            )
            val port = if (remote.port == "0" || supported.isEmpty()) "0" else "9"
            mediaSection(t, direction, port, supported, codecLines, "active")
        }
        return SessionDescription(SessionDescriptionType.Answer, session(sections))
    }

    /**
     * Unlike libwebrtc, no signaling-state order is checked and the SDP is neither parsed nor
     * validated, so a description of any type is stored as given, in any order, and the call
     * returns at once.
     */
    fun setLocalDescription(description: SessionDescription) {
        check(_connectionState.value != PeerConnectionState.Closed) { "Peer connection is closed" }
        localDescription = description
        updateState()
    }

    /** Applies the remote side; each section it sends on gets a remote track on its transceiver. */
    fun setRemoteDescription(description: SessionDescription) {
        // Unlike libwebrtc, an answer is applied here even with no local offer outstanding, and a
        // malformed SDP is not rejected; only a closed connection makes the call fail.
        check(_connectionState.value != PeerConnectionState.Closed) { "Peer connection is closed" }
        for (remote in parse(description.sdp)) {
            val mid = remote.mid ?: continue
            if (remote.media == "application") {
                dataMid = mid
                continue
            }
            val kind = if (remote.media == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video
            val t = transceiverList.firstOrNull { it.mid == mid }
                ?: addTransceiver(kind).also { it.mid = mid; nextMid = maxOf(nextMid, (mid.toIntOrNull() ?: -1) + 1) }
            if (remote.port != "0" && remote.direction.sends && t.receiverTrack == null) {
                val id = remote.values("msid").firstOrNull()?.split(' ')?.getOrNull(1) ?: UUID.randomUUID().toString()
                t.receiverTrack = when (kind) {
                    MediaStreamTrackKind.Audio -> AudioStreamTrack(AudioTrack(id, null))
                    MediaStreamTrackKind.Video -> VideoStreamTrack(VideoTrack(id, VideoSource(false)))
                }
            }
            remote.values("ssrc").firstOrNull()?.substringBefore(' ')?.toLongOrNull()?.let { t.remoteSsrc = it }
        }
        remoteDescription = description
        updateState()
    }

    fun getStats(): RtcStatsReport {
        val now = System.nanoTime() / 1000
        // The report holds only transport, outbound-rtp, inbound-rtp and data-channel entries, far
        // fewer than libwebrtc reports, and the transport's bytesSent counts only data channel
        // bytes because no media is sent.
        val stats = mutableListOf(
            RtcStats("T01", "transport", now, mapOf(
                "dtlsState" to if (_connectionState.value == PeerConnectionState.Connected) "connected" else "new",
                "bytesSent" to channels.sumOf { it.bytesSent },
            ))
        )
        for (t in transceiverList) {
            val kind = t.kind.name.lowercase()
            t.senderTrack?.takeIf { t.direction.sends }?.let {
                stats += RtcStats("OT${t.mid}", "outbound-rtp", now,
                    mapOf("ssrc" to t.ssrc, "kind" to kind, "mid" to t.mid, "trackIdentifier" to it.id, "active" to it.enabled))
            }
            t.receiverTrack?.let {
                stats += RtcStats("IT${t.mid}", "inbound-rtp", now,
                    mapOf("ssrc" to t.remoteSsrc, "kind" to kind, "mid" to t.mid, "trackIdentifier" to it.id))
            }
        }
        channels.forEach {
            stats += RtcStats("D${it.id}", "data-channel", now, mapOf(
                "label" to it.label, "state" to it.readyState.name.lowercase(), "messagesSent" to it.messagesSent, "bytesSent" to it.bytesSent,
            ))
        }
        return RtcStatsReport(now, stats.associateBy { it.id })
    }

    fun close() {
        channels.forEach { it.close() }
        transceiverList.forEach { it.stop() }
        _connectionState.value = PeerConnectionState.Closed
    }

    private fun updateState() {
        val local = localDescription
        val remote = remoteDescription
        // Once Connected, the state stays there until close, because no transport runs; a
        // libwebrtc connection can still move to Disconnected or Failed.
        if (_connectionState.value == PeerConnectionState.Connected) return
        _connectionState.value = when {
            local != null && remote != null && local.type != remote.type -> PeerConnectionState.Connected
            else -> PeerConnectionState.Connecting
        }
    }

    private fun mediaSection(
        t: RtpTransceiver,
        direction: RtpTransceiverDirection,
        port: String,
        payloadTypes: List<String>,
        codecLines: List<String>,
        setup: String,
    ): List<String> {
        val kind = t.kind.name.lowercase()
        val msid = "${t.streamIds.firstOrNull() ?: "-"} ${t.senderTrack?.id}"
        val sending = direction.sends
        return listOf("m=$kind $port UDP/TLS/RTP/SAVPF ${payloadTypes.joinToString(" ")}") + transportLines(setup) +
            listOf("a=mid:${t.mid}", "a=${direction.sdp}") + (if (sending) listOf("a=msid:$msid") else emptyList()) +
            listOf("a=rtcp-mux", "a=rtcp-rsize") + codecLines +
            (if (sending) listOf("a=ssrc:${t.ssrc} cname:$cname", "a=ssrc:${t.ssrc} msid:$msid") else emptyList())
    }

    private fun dataSection(mid: String, setup: String): List<String> =
        listOf("m=application 9 UDP/DTLS/SCTP webrtc-datachannel") + transportLines(setup) + listOf("a=mid:$mid", "a=sctp-port:5000")

    private fun transportLines(setup: String) = listOf(
        "c=IN IP4 0.0.0.0", "a=ice-ufrag:$iceUfrag", "a=ice-pwd:$icePwd", "a=fingerprint:sha-256 $fingerprint", "a=setup:$setup",
    )

    private fun session(sections: List<List<String>>): String {
        val mids = sections.mapNotNull { s -> s.firstOrNull { it.startsWith("a=mid:") }?.substringAfter(':') }
        val header = listOf("v=0", "o=- $sessionId ${version++} IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE ${mids.joinToString(" ")}", "a=msid-semantic: WMS")
        return (header + sections.flatten()).joinToString("\r\n", postfix = "\r\n")
    }

    private companion object {
        val CODECS = mapOf(
            MediaStreamTrackKind.Audio to listOf(
                Codec(111, "opus", 48000, listOf("rtpmap:111 opus/48000/2", "fmtp:111 minptime=10;useinbandfec=1", "rtcp-fb:111 transport-cc")),
            ),
            MediaStreamTrackKind.Video to listOf(
                Codec(96, "VP8", 90000, listOf("rtpmap:96 VP8/90000") +
                    listOf("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli").map { "rtcp-fb:96 $it" }),
            ),
        )

        fun token(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")

        fun parse(sdp: String): List<Section> {
            val sections = mutableListOf<Section>()
            for (line in sdp.lineSequence().map { it.trim() }) {
                if (line.startsWith("m=")) line.substring(2).split(' ').let { sections += Section(it[0], it[1], it.drop(3)) }
                else if (line.startsWith("a=")) sections.lastOrNull()?.lines?.add(line.substring(2))
            }
            return sections
        }
    }
}
