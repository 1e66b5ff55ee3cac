package io.evbenor.media.hive

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.media.utils.sdp.MediaSection
import io.evbenor.media.utils.sendEncodings
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.PeerConnectionState
import io.evbenor.webrtc.RtcStatsReport
import io.evbenor.webrtc.RtpTransceiver
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import media.Target

/**
 * One peer connection to the Hive SFU: the publisher (send) or the subscriber (recv).
 *
 * The publisher offers: produce adds the track, raises Negotiate with the new offer, then Produce,
 * and waits for the SDK to complete the producer id. The subscriber answers: the SFU's offers come
 * in through setRemoteOffer, one section per consumer, written as a=msid:<producing peer id>
 * <consumer id>, with a=label:<producer id> and, for a screen share, a=content:slides. A consumer is
 * made once its track has arrived in such an offer.
 */
class HiveTransport internal constructor(
    private val sending: Boolean,
    private val options: HiveTransportOptions,
    private val scope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {
    private var pc: PeerConnection? = null
    private val mutex = Mutex()
    private val _observer = MutableSharedFlow<HiveTransportEmitData>(extraBufferCapacity = 16)
    private var reportedState = PeerConnectionState.New
    private val remoteSections = mutableMapOf<String, MediaSection>()
    private val remoteTracks = MutableStateFlow<Map<String, RtpTransceiver>>(emptyMap())
    private val consumers = mutableMapOf<String, HiveConsumer>()

    var id: String? = null
        private set
    var kind: Target? = null
        private set
    var closed = false
        private set

    val observer: SharedFlow<HiveTransportEmitData> = _observer
    val connectionState: PeerConnectionState get() = pc?.connectionState?.value ?: PeerConnectionState.New
    val connected: Boolean get() = connectionState == PeerConnectionState.Connected

    fun init() {
        pc = PeerConnection(options.iceServers)
        id = UUIDUtils.random
        kind = if (sending) Target.PUBLISHER else Target.SUBSCRIBER
    }

    /**
     * The stand-in WebRTC runs no ICE or DTLS, so there is nothing to start here: the transport
     * reports Connect once its first offer and answer are applied.
     */
    fun connect() {
        logger.traceLog("HiveTransport $id: connecting as $kind")
    }

    suspend fun produce(options: HiveProducerOptions): HiveProducer {
        val (transceiver, producerId) = mutex.withLock {
            check(sending && !closed) { "Transport $id cannot produce" }
            val pc = pc!!
            val transceiver = pc.addTransceiver(options.track, RtpTransceiverDirection.SendOnly, listOf(options.stream.id), options.encodings.orEmpty())
            val offer = pc.createOffer()
            pc.setLocalDescription(offer)
            reportState()
            emitToApp(HiveTransportEmitData.Negotiate(offer))

            val local = MediaSection.parse(offer.sdp).first { it.mid == transceiver.mid }
            val offered = local.codecs()
            val codecs = offered.filter { it.mimeType.substringAfter('/').equals(options.codecOptions?.codec, true) }.ifEmpty { offered }
            val rtpParameters = LocalRtpParameters(
                transceiver.mid!!, codecs, local.headerExtensions(), sendEncodings(options.encodings, transceiver.ssrc), LocalRtcpParameters(true, local.cname ?: "", true),
            )
            val kind = if (options.track.kind == MediaStreamTrackKind.Audio) HiveTrackType.Audio else HiveTrackType.Video
            val producerId = CompletableDeferred<String>()
            emitToApp(HiveTransportEmitData.Produce(kind, rtpParameters, options.appData.orEmpty(), producerId))
            transceiver to producerId
        }
        val id = try {
            producerId.await()
        } catch (e: Exception) {
            // The SFU made no producer, so the track's section is stopped and negotiated away.
            if (!closed) emitToApp(HiveTransportEmitData.Negotiate(stopSending(transceiver)))
            throw e
        }
        logger.traceLog("HiveTransport ${this.id}: producer $id on mid ${transceiver.mid}")
        return HiveProducer(id, options, transceiver, this)
    }

    /** Applies the SFU's offer and returns the answer, which is also set locally. */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription = mutex.withLock {
        val pc = pc!!
        pc.setRemoteDescription(offer)
        val answer = pc.createAnswer()
        pc.setLocalDescription(answer)
        MediaSection.parse(offer.sdp).forEach { section -> section.mid?.let { remoteSections[it] = section } }
        remoteTracks.value = pc.transceivers.filter { it.receiverTrack != null }.associateBy { it.receiverTrack!!.id }
        reportState()
        answer
    }

    /** A task that completes once the consumer's track has arrived, or fails after CONSUMER_WAIT_MS. */
    fun consume(options: HiveConsumerOptions): CompletableDeferred<HiveConsumer> {
        val task = CompletableDeferred<HiveConsumer>()
        scope.launch {
            try {
                check(!sending && !closed) { "Transport $id cannot consume" }
                val transceiver = withTimeout(CONSUMER_WAIT_MS) { remoteTracks.first { options.id in it } }.getValue(options.id)
                task.complete(mutex.withLock { consumers.getOrPut(options.id) { HiveConsumer(options, transceiver, this@HiveTransport) } })
            } catch (e: Exception) {
                task.completeExceptionally(HiveConsumerCreationTaskException(options, e))
            }
        }
        return task
    }

    /** Consumers for every track of the peer in the SFU's offers that has none yet; appData is added to each. */
    suspend fun consumePeer(producingPeerId: String, appData: Map<String, Any?>): List<CompletableDeferred<HiveConsumer>> {
        val known = mutex.withLock { consumers.keys.toSet() }
        return remoteTracks.value.mapNotNull { (trackId, transceiver) ->
            val section = remoteSections[transceiver.mid]
            if (trackId in known || section?.msid?.first != producingPeerId) return@mapNotNull null
            consume(HiveConsumerOptions(
                id = trackId,
                producerId = section.value("label") ?: trackId,
                peerId = producingPeerId,
                kind = transceiver.kind,
                appData = appData + ("screenShare" to (section.value("content") == "slides")),
            ))
        }
    }

    fun retryFailedConsumerCreationTasks(tasks: List<HiveConsumerCreationTaskException>): List<CompletableDeferred<HiveConsumer>> =
        tasks.map { consume(it.options) }

    suspend fun getStats(): RtcStatsReport? = pc?.getStats()

    fun close() {
        if (closed) return
        closed = true
        pc?.close()
        reportState()
    }

    internal fun stats(transceiver: RtpTransceiver): RtcStatsReport? = pc?.getStats()?.let { report ->
        RtcStatsReport(report.timestampUs, report.stats.filterValues { it.members["mid"] == transceiver.mid })
    }

    /** Stops a producer's section and returns the offer that removes it, for the SFU to answer. */
    internal suspend fun stopSending(transceiver: RtpTransceiver): SessionDescription = mutex.withLock {
        transceiver.stop()
        pc!!.createOffer().also { pc!!.setLocalDescription(it) }
    }

    /** Applies the SFU's answer to this publisher's offer. */
    suspend fun setRemoteAnswer(answer: SessionDescription) = applyAnswer(answer)

    internal suspend fun applyAnswer(answer: SessionDescription) = mutex.withLock {
        pc!!.setRemoteDescription(answer)
        reportState()
    }

    internal suspend fun forget(consumer: HiveConsumer) = mutex.withLock {
        consumers.remove(consumer.id)
    }

    private fun reportState() {
        val state = connectionState
        if (state == reportedState) return
        reportedState = state
        _observer.tryEmit(HiveTransportEmitData.ConnectionStateChange(state))
        if (state == PeerConnectionState.Connected) _observer.tryEmit(HiveTransportEmitData.Connect)
    }

    /** Waits until the SDK listens, so that no event it must answer is lost. */
    private suspend fun emitToApp(event: HiveTransportEmitData) {
        _observer.subscriptionCount.first { it > 0 }
        _observer.emit(event)
    }

    private companion object {
        const val CONSUMER_WAIT_MS = 10_000L
    }
}
