package io.evbenor.media

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.sdp.MediaSection
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.PeerConnection
import io.evbenor.webrtc.RtpTransceiverDirection

/**
 * A mediasoup endpoint. load keeps the router's codecs that this device's WebRTC also offers (same
 * MIME type and clock rate); transports are then made from the server's transport parameters.
 */
class Device(private val logger: IMediaClientLogger) {
    var loaded = false
        private set
    private var capabilities: RtpCapabilities? = null

    fun load(routerRtpCapabilities: RtpCapabilities) {
        val native = nativeCodecs()
        val codecs = routerRtpCapabilities.codecs.filter { router ->
            native.any { it.mimeType.equals(router.mimeType, true) && it.clockRate == router.clockRate }
        }
        capabilities = RtpCapabilities(codecs, routerRtpCapabilities.headerExtensions)
        loaded = true
        logger.traceLog("Device: loaded, codecs: ${codecs.joinToString { it.mimeType }}")
    }

    /** The codecs and header extensions both this device and the router support; null before load. */
    fun rtpCapabilities(): RtpCapabilities? = capabilities

    fun canProduce(kind: RTCRtpMediaType): Boolean = capabilities?.codecs?.any { it.kind == kind } == true

    fun createSendTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList(),
    ): Transport = createTransport(true, id, iceParameters, iceCandidates, dtlsParameters, iceServers)

    fun createRecvTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList(),
    ): Transport = createTransport(false, id, iceParameters, iceCandidates, dtlsParameters, iceServers)

    private fun createTransport(
        sending: Boolean,
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer>,
    ): Transport {
        check(loaded) { "Device not loaded" }
        logger.traceLog("Device: creating ${if (sending) "send" else "recv"} transport $id")
        return Transport(id, sending, RemoteSdp(iceParameters, iceCandidates, dtlsParameters), capabilities!!, iceServers, logger)
    }

    /** What this WebRTC offers: the codecs of an offer for one audio and one video transceiver. */
    private fun nativeCodecs(): List<LocalRtpCodecParameters> {
        val pc = PeerConnection()
        pc.addTransceiver(MediaStreamTrackKind.Audio, RtpTransceiverDirection.SendRecv)
        pc.addTransceiver(MediaStreamTrackKind.Video, RtpTransceiverDirection.SendRecv)
        val offer = pc.createOffer()
        pc.close()
        return MediaSection.parse(offer.sdp).flatMap { it.codecs() }
    }
}
