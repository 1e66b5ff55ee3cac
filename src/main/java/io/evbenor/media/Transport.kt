/*
 * Runs one peer connection per mediasoup transport and keeps its local SDP and the RemoteSdp in
 * step. produce adds a send-only transceiver, makes a local offer and answers it from RemoteSdp.
 * consume adds a section to RemoteSdp, applies it as an offer and answers it locally. stop closes
 * a section and renegotiates in the same direction. A mutex lets only one negotiation run at a
 * time. Events go out on observer, and replies come back on externalObserver, where a collector
 * started in init feeds producer ids into a channel that produce waits on.
 */
package io.evbenor.media

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.sdp.MediaSection
import io.evbenor.media.utils.sendEncodings
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A mediasoup WebRTC transport: one peer connection to the server, sending (produce) or receiving
 * (consume). It raises on [observer]:
 * - "connect" with "dtlsParameters", once, before its first stream is negotiated;
 * - "produce" with "kind", "rtpParameters" and "appData" for each new producer; the app answers on
 *   [externalObserver] with "returnProduce" carrying the "producerId" the server gave it;
 * - "connectionstatechanged" with "state", and "close".
 */
class Transport internal constructor(
    val id: String,
    private val sending: Boolean,
    private val remoteSdp: RemoteSdp,
    private val capabilities: RtpCapabilities,
    iceServers: List<IceServer>,
    private val logger: IMediaClientLogger,
) {
    private val pc = PeerConnection(iceServers)
    /**
     * SupervisorJob keeps one failed collector from cancelling the other; close cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    /**
     * Unlimited capacity buffers a returned id even when produce is not yet waiting. Ids are taken
     * in arrival order, which works because the mutex allows only one produce at a time.
     */
    private val producerIds = Channel<Any?>(Channel.UNLIMITED)
    /**
     * Set on the first produce or consume, so "connect" is raised at most once per transport.
     */
    private var dtlsSent = false

    /**
     * A buffer of 16 lets emit return without waiting for slow collectors. With no collector, an
     * emitted event is dropped.
     */
    val observer = MutableSharedFlow<EmitData>(extraBufferCapacity = 16)
    val externalObserver = MutableSharedFlow<EmitData>(extraBufferCapacity = 16)

    var closed = false
        private set

    init {
        // UNDISPATCHED starts collecting before init returns, so an early "returnProduce" is not
        // missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            externalObserver.collect { if (it.name == "returnProduce") producerIds.send(it.data?.get("producerId")) }
        }
        // drop(1) skips the first value connectionState gives, so only later changes are raised.
        pc.connectionState.drop(1).onEach {
            observer.emit(EmitData("connectionstatechanged", mapOf("state" to it.name.lowercase())))
        }.launchIn(scope)
    }

    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream,
        encodings: List<CommonRtpEncodingParameters>? = null,
        codecOptions: Map<String, Any?>? = null,
        codec: LocalRtpCodecParameters? = null,
        stopTracks: Boolean = true,
        disableTrackOnPause: Boolean = true,
        zeroRtpOnPause: Boolean = false,
        appData: Map<String, Any?> = emptyMap(),
        source: String = "",
    ): Producer = mutex.withLock {
        check(sending && !closed) { "Transport $id cannot produce" }
        val kind = RTCRtpMediaType.fromString(track.kind.name)
        // An explicit codec takes priority; otherwise the first codec of the track's kind that
        // both the router and the device support is used.
        val wanted = codec ?: capabilities.codecs.firstOrNull { it.kind == kind } ?: error("No codec to produce $kind")
        val transceiver = pc.addTransceiver(track, RtpTransceiverDirection.SendOnly, listOf(stream.id), encodings.orEmpty())
        try {
            val offer = pc.createOffer()
            pc.setLocalDescription(offer)
            val local = MediaSection.parse(offer.sdp).first { it.mid == transceiver.mid }
            sendDtlsOnce(local)

            // Matches the wanted codec by MIME type only and takes the first one the offer lists.
            val offered = local.codecs().firstOrNull { it.mimeType.equals(wanted.mimeType, true) } ?: error("${wanted.mimeType} not offered")
            val rtpParameters = LocalRtpParameters(
                mid = transceiver.mid!!,
                codecs = listOf(offered),
                headerExtensions = local.headerExtensions(),
                encodings = sendEncodings(encodings, transceiver.ssrc),
                rtcp = LocalRtcpParameters(mux = true, cname = local.cname ?: "", reducedSize = true),
            )
            // recvonly because the server receives what this side sends.
            remoteSdp.sections += RemoteSdp.Section(rtpParameters.mid, local.kind, "recvonly", listOf(offered))
            pc.setRemoteDescription(remoteSdp.description(SessionDescriptionType.Answer))

            emitToApp(EmitData("produce", mapOf("kind" to local.kind, "rtpParameters" to rtpParameters, "appData" to appData)))
            // Suspends until the app answers with "returnProduce". A missing or non-string id
            // fails here, and close ends the wait by closing the channel.
            val producerId = producerIds.receive() as? String ?: error("No producer id returned for ${local.kind}")
            logger.traceLog("Transport $id: producer $producerId on mid ${rtpParameters.mid}")
            Producer(producerId, transceiver.ssrc.toString(), track, rtpParameters, appData, stopTracks, this, transceiver)
        } catch (e: Throwable) {
            // Unless the transport is closed, rolls the failed stream back: stops the transceiver
            // and, if its section was already added, marks it closed and renegotiates so that
            // local and remote SDP agree again.
            if (!closed) {
                transceiver.stop()
                val section = remoteSdp.sections.firstOrNull { it.mid == transceiver.mid }
                if (section != null) {
                    section.closed = true
                    pc.setLocalDescription(pc.createOffer())
                    pc.setRemoteDescription(remoteSdp.description(SessionDescriptionType.Answer))
                }
            }
            throw e
        }
    }

    suspend fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String, Any?> = emptyMap(),
    ): Consumer = mutex.withLock {
        check(!sending && !closed) { "Transport ${this.id} cannot consume" }
        // sendonly because the server sends this stream. msid "<peerId> <id>" names the track the
        // answer creates, and cname falls back to peerId.
        remoteSdp.sections += RemoteSdp.Section(
            rtpParameters.mid, RTCRtpMediaType.value(kind), "sendonly", rtpParameters.codecs,
            ssrc = rtpParameters.encodings?.firstOrNull()?.ssrc, cname = rtpParameters.rtcp?.cname ?: peerId, msid = "$peerId $id",
        )
        pc.setRemoteDescription(remoteSdp.description(SessionDescriptionType.Offer))
        val answer = pc.createAnswer()
        pc.setLocalDescription(answer)
        sendDtlsOnce(MediaSection.parse(answer.sdp).first())
        // Applying the remote offer created this transceiver; it is found by the mid the server
        // gave.
        val transceiver = pc.transceivers.first { it.mid == rtpParameters.mid }
        logger.traceLog("Transport ${this.id}: consumer $id of producer $producerId")
        Consumer(id, producerId, transceiver.receiverTrack!!, rtpParameters, appData, this, transceiver)
    }

    suspend fun getStats(): List<RtcStatsReport> = listOf(pc.getStats())

    internal fun stats(transceiver: RtpTransceiver): RtcStatsReport {
        val report = pc.getStats()
        // Keeps only the stats entries whose mid member equals the transceiver's mid.
        return RtcStatsReport(report.timestampUs, report.stats.filterValues { it.members["mid"] == transceiver.mid })
    }

    /** Stops a producer's or consumer's section and negotiates its removal. */
    internal suspend fun stop(transceiver: RtpTransceiver) = mutex.withLock {
        if (closed) return@withLock
        transceiver.stop()
        remoteSdp.sections.firstOrNull { it.mid == transceiver.mid }?.closed = true
        // The send side always offers and the receive side always answers, as in produce and
        // consume.
        if (sending) {
            pc.setLocalDescription(pc.createOffer())
            pc.setRemoteDescription(remoteSdp.description(SessionDescriptionType.Answer))
        } else {
            pc.setRemoteDescription(remoteSdp.description(SessionDescriptionType.Offer))
            pc.setLocalDescription(pc.createAnswer())
        }
    }

    fun close() {
        if (closed) return
        closed = true
        pc.close()
        observer.tryEmit(EmitData("close"))
        scope.cancel()
        // Closing the channel makes a waiting produce fail instead of hanging.
        producerIds.close()
    }

    private suspend fun sendDtlsOnce(local: MediaSection) {
        if (dtlsSent) return
        dtlsSent = true
        // Splits the attribute at spaces, e.g. "sha-256 AB:CD" gives algorithm sha-256 and value
        // AB:CD.
        val fingerprint = local.value("fingerprint")!!.split(' ')
        val dtlsParameters = DtlsParameters(DtlsRole.Client, listOf(DtlsFingerprint(fingerprint[0], fingerprint[1])))
        emitToApp(EmitData("connect", mapOf("dtlsParameters" to dtlsParameters)))
    }

    /** Waits until the app listens, so that no event it must answer is lost. */
    private suspend fun emitToApp(event: EmitData) {
        // Waits for a first subscriber, because with none the event would be dropped and produce
        // would wait forever for an id.
        observer.subscriptionCount.first { it > 0 }
        observer.emit(event)
    }
}
