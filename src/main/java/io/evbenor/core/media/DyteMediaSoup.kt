package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidateType
import io.evbenor.media.Producer
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
    private val socketService: RoomNodeSocketService,
) : IDyteMediaSoupUtils {
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()
    private val consumers = mutableListOf<Consumer>()

    private val consumerMutex = Mutex()
    private val semaphore = Semaphore(1)
    private val serialScope = CoroutineScope(newSingleThreadContext("DyteMediaSoup"))

    private lateinit var controllerContainer: IControllerContainer
    private var cameraProducer: Producer? = null
    private var micProducer: Producer? = null
    private var screenshareProducer: Producer? = null
    private var onCameraStreamKilled = false
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    private lateinit var mediaSoupDevice: Device
    private lateinit var mediaUtils: IDyteMediaUtils
    private var receiveTransport: Transport? = null
    private var sendTransport: Transport? = null

    /**
     * controllerContainer must be assigned before startCallStats(), which reads it; reading the
     * lateinit property earlier would throw.
     */
    override fun init(controllerContainer: IControllerContainer) {
        mediaUtils = controllerContainer.platformUtilsProvider.getMediaUtils()
        mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.getPlatformUtils().getOsName())
        this.controllerContainer = controllerContainer
        startCallStats()

        // A local video track is created only when video is enabled in the meeting config, camera
        // permission is granted, self may publish video, and the meeting is not an audio room.
        if (controllerContainer.metaController.getMeetingConfig().enableVideo &&
            controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) &&
            controllerContainer.selfController.canPublishVideo() &&
            controllerContainer.metaController.getMeetingType() != DyteMeetingType.AUDIO_ROOM
        ) {
            localVideoTrack = mediaUtils.getVideoTrack()
            controllerContainer.selfController.getSelf()._videoTrack = localVideoTrack
            controllerContainer.selfController.getSelf()._videoEnabled = true
        }

        if (controllerContainer.metaController.getMeetingConfig().enableAudio &&
            controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) &&
            controllerContainer.selfController.canPublishAudio()
        ) {
            // Unlike the video branch, the audio track is not attached to the self participant
            // here; only the enabled flag is set.
            localAudioTrack = mediaUtils.createAudioTrack()
            controllerContainer.selfController.getSelf()._audioEnabled = true
        }

        socketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    // The cast throws ClassCastException if this event's payload is any other
                    // model.
                    val payload = event.payload as WebSocketConsumerResumedModel
                    resumeConsumer(payload.id)
                }
            }
        )
    }

    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(controllerContainer.metaController.getPeerId()))
        callStatsClient.startPingStats(7000)
    }

    override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {
        // Each call replaces the device, so this must run before createWebRtcTransportRecv, which
        // reads the lateinit mediaSoupDevice.
        mediaSoupDevice = Device(MediasoupLogger())
        DyteLogger.debug("Mediasoup::device_created")

        val codecs = mutableListOf<LocalRtpCodecParameters>()
        val headerExtensions = mutableListOf<RtpHeaderExtension>()

        routerRtpCapabilities.codecs?.forEach { codec ->
            val rtcpFeedback = mutableListOf<RtcpFeedback>()
            // Every feedback entry needs a non-null type and parameter, or the !! assertions throw
            // and loading aborts.
            codec.rtcpFeedback?.forEach { feedback ->
                rtcpFeedback.add(RtcpFeedback(feedback.type!!, feedback.parameter!!))
            }
            // Codec parameters are always passed as an empty map, whatever the router sent.
            codecs.add(
                LocalRtpCodecParameters(
                    RTCRtpMediaType.fromString(codec.kind!!),
                    codec.mimeType!!,
                    codec.preferredPayloadType,
                    codec.clockRate!!,
                    codec.channels,
                    mutableMapOf(),
                    rtcpFeedback,
                )
            )
        }

        routerRtpCapabilities.headerExtensions?.forEach { extension ->
            headerExtensions.add(
                RtpHeaderExtension(
                    RTCRtpMediaType.fromString(extension.kind!!),
                    extension.uri,
                    extension.preferredId,
                    extension.preferredEncrypt,
                    RtpHeaderDirection.fromString(extension.direction!!),
                )
            )
        }

        val capabilities = RtpCapabilities(codecs, headerExtensions)

        // Disable the video-orientation header extension by rewriting its URI
        headerExtensions.forEachIndexed { index, extension ->
            if (extension.uri == "urn:3gpp:video-orientation") {
                headerExtensions[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }

        mediaSoupDevice.load(capabilities)
        DyteLogger.debug("Mediasoup::device_loaded")
    }

    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        // This check fails before any ICE or DTLS data is converted, so a missing id creates no
        // transport.
        val id = requireNotNull(model.id) { "Cannot create recv transport because id is null" }

        val servers = arrayListOf<IceServer>()
        // ICE servers with a null or blank username are dropped. A kept entry with a null
        // credential throws on the assertion.
        iceServers.filter { !it.username.isNullOrBlank() }.forEach {
            servers.add(IceServer(listOf(it.url), it.username!!, it.credential!!))
        }

        val iceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters!!.password!!,
            model.iceParameters!!.iceLite!!
        )

        val candidates = mutableListOf<io.evbenor.media.IceCandidate>()
        model.iceCandidates?.forEach { candidate ->
            val ip = candidate.ip!!
            val port = candidate.port!!
            val priority = candidate.priority!!
            val protocol = Protocol.fromString(candidate.protocol!!)
            val type = IceCandidateType.fromString(candidate.type!!)
            // tcpType is optional. When it is absent, the candidate has no TCP type and its
            // transport is "udp".
            val tcpType = if (candidate.tcpType != null) TcpType.fromString(candidate.tcpType!!) else null
            candidates.add(
                io.evbenor.media.IceCandidate(
                    foundation = candidate.foundation,
                    priority = priority,
                    ip = ip,
                    protocol = protocol,
                    port = port,
                    type = type,
                    tcpType = tcpType,
                    transport = if (candidate.tcpType != null) "tcp" else "udp",
                    raddr = null,
                    rport = null,
                )
            )
        }

        val fingerprints = mutableListOf<DtlsFingerprint>()
        model.dtlsParameters?.fingerprints?.forEach { fingerprint ->
            val value = fingerprint.value!!
            val algorithm = fingerprint.algorithm!!
            fingerprints.add(DtlsFingerprint(algorithm, value))
        }

        // dtlsParameters and its role must be non-null here. A missing fingerprints list only
        // yields an empty list.
        val dtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            fingerprints
        )

        DyteLogger.debug("Mediasoup::recvTransport::initializing")
        receiveTransport = mediaSoupDevice.createRecvTransport(
            id,
            iceParameters,
            candidates,
            dtlsParameters,
            iceServers = servers,
        )
        DyteLogger.debug("Mediasoup::recvTransport::initialized")

        // The transport is registered with call stats only if creation returned one.
        receiveTransport?.let {
            callStatsClient.registerConsumingTransport(TransportFacade(false, it))
        }

        // Runs after call-stats registration, so the transport is already reported before it is
        // handled.
        handleReceiveTransport()
    }
}
