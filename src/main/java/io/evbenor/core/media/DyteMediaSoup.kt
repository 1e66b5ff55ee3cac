/*
 * Drives the media engine for one meeting session. It turns the room node's codec and transport
 * descriptions into a local media device, one receive transport and one send transport. It then
 * creates producers for the local camera, microphone and screen share, and consumers for remote
 * participants. The expected order is init, then loadRouterRtpCapabilities, then the two transport
 * factories; the send-transport factory itself starts producing, and consumers wait for the
 * receive transport to exist. Consumer creation and resumption run one at a time on a
 * single-parallelism scope under a mutex, and screen-share start and stop share a one-permit
 * semaphore. Transport events are collected on that same scope and forwarded to the media soup
 * controller, while call stats are handed each transport, producer and consumer as it is created.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.MediaSoupController
import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.controllers.meetingType
import io.evbenor.core.controllers.peerId
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDytePlatformUtils
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceCandidateType
import io.evbenor.media.IceParameters
import io.evbenor.media.Producer
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import io.evbenor.webrtc.readyState
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Media engine behind IDyteMediaSoupUtils: it keeps one device, one transport per direction, one
 * field per producer kind (camera, mic, screen share) and the remote consumers with the
 * participants they belong to.
 */
internal class DyteMediaSoup(
    private val callStatsClient: CallStats,
    override val data: DyteRoomParticipants,
    private val socketService: RoomNodeSocketService,
) : IDyteMediaSoupUtils {
    /**
     * Maps a consumer id to the joined participant it was created for. An entry is written only
     * after consume succeeds, and it is removed together with the list entry when the consumer
     * closes or is cleaned up.
     */
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()
    /**
     * Live consumers in creation order. Every lookup by id is a linear search over this list.
     */
    private val consumers = mutableListOf<Consumer>()

    /**
     * Serializes handleNewConsumerInternal and resumeConsumerInternal, so a resume queued right
     * after a create finds the consumer already in the list and map. The create path can suspend
     * while polling for the receive transport, so single parallelism alone would not keep the two
     * apart.
     */
    private val consumerMutex = Mutex()
    /**
     * One permit, shared by startShareScreen and stopShareScreen, so a start and a stop never
     * interleave their producer and track changes.
     */
    private val semaphore = Semaphore(1)
    /**
     * IO dispatcher limited to one running coroutine at a time; consumer work and both transport
     * observers are launched here.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteMediaSoup"))

    /**
     * Assigned in init; every method that reaches a controller needs init to have run first.
     */
    private lateinit var controllerContainer: IControllerContainer
    private var cameraProducer: Producer? = null
    private var micProducer: Producer? = null
    private var screenshareProducer: Producer? = null
    /**
     * Set by onCameraStreamKilled and read by unmuteSelfVideo to force a fresh camera track; no
     * code in this class sets it back to false.
     */
    private var onCameraStreamKilled = false
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    override var enableDebugging = false
    /**
     * Created in loadRouterRtpCapabilities; the producer paths read it inside try blocks, so an
     * unloaded device there is logged rather than thrown to the caller.
     */
    private lateinit var mediaSoupDevice: Device
    private lateinit var mediaUtils: IDyteMediaUtils
    /**
     * Volatile because handleNewConsumerInternal polls this field in a loop while a transport
     * factory may be assigning it from another coroutine.
     */
    @Volatile
    private var receiveTransport: Transport? = null
    private var sendTransport: Transport? = null

    /**
     * Resolves the platform media utilities, starts call stats, pre-creates local tracks and
     * registers the resume listener. controllerContainer is assigned before startCallStats because
     * that call reads the peer id through it.
     */
    override fun init(controllerContainer: IControllerContainer) {
        mediaUtils = controllerContainer.platformUtilsProvider.getMediaUtils()
        mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.getPlatformUtils().getOsName())
        this.controllerContainer = controllerContainer
        startCallStats()

        // A camera track is made only when the meeting config enables video, camera permission is
        // granted, the self role may publish video and the meeting is not an audio room; all four
        // must hold.
        if (controllerContainer.metaController.getMeetingConfig().enableVideo &&
            controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) &&
            controllerContainer.selfController.canPublishVideo() &&
            controllerContainer.metaController.getMeetingType() != DyteMeetingType.AUDIO_ROOM
        ) {
            // Reads the media utilities' current video track, which may be null; self's
            // _videoEnabled is set true even then.
            localVideoTrack = mediaUtils.getVideoTrack()
            controllerContainer.selfController.getSelf()._videoTrack = localVideoTrack
            controllerContainer.selfController.getSelf()._videoEnabled = true
        }

        // The microphone gate has no meeting-type check, so audio rooms still get an audio track
        // here.
        if (controllerContainer.metaController.getMeetingConfig().enableAudio &&
            controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) &&
            controllerContainer.selfController.canPublishAudio()
        ) {
            localAudioTrack = mediaUtils.createAudioTrack()
            controllerContainer.selfController.getSelf()._audioEnabled = true
        }

        // The listener casts the payload to WebSocketConsumerResumedModel; an event of this type
        // carrying another payload class would throw ClassCastException.
        socketService.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload = event.payload as WebSocketConsumerResumedModel
                    // resumeConsumer only launches work on serialScope, so the socket listener
                    // returns before the consumer is actually resumed.
                    resumeConsumer(payload.id)
                }
            }
        )
    }

    /**
     * Authenticates call stats with the local peer id and starts periodic ping stats with a fixed
     * value of 7000.
     */
    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(controllerContainer.metaController.getPeerId()))
        callStatsClient.startPingStats(7000)
    }

    /**
     * Converts the router capabilities model into local codec and header-extension lists and loads
     * them into a new device. Each call replaces any previous device.
     */
    override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {
        mediaSoupDevice = Device(MediasoupLogger())
        DyteLogger.debug("Mediasoup::device_created")

        val codecs = mutableListOf<LocalRtpCodecParameters>()
        val headerExtensions = mutableListOf<RtpHeaderExtension>()

        // A null codec list yields no codecs, but a codec with a null kind, mimeType or clockRate,
        // or feedback with a null type or parameter, throws NullPointerException through the !!
        // operators.
        routerRtpCapabilities.codecs?.forEach { codec ->
            val rtcpFeedback = mutableListOf<RtcpFeedback>()
            codec.rtcpFeedback?.forEach { feedback ->
                rtcpFeedback.add(RtcpFeedback(feedback.type!!, feedback.parameter!!))
            }
            // Codec parameters are passed as an empty map, so the router's per-codec parameters
            // are not carried into the local capabilities.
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

        // The capabilities object is built from the same headerExtensions list instance that the
        // loop below edits in place.
        val capabilities = RtpCapabilities(codecs, headerExtensions)

        // Disable the video-orientation header extension by rewriting its URI
        headerExtensions.forEachIndexed { index, extension ->
            if (extension.uri == "urn:3gpp:video-orientation") {
                // Only an exact match of the URI string is rewritten; every other extension is
                // kept as received.
                headerExtensions[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }

        // Loading happens after the conversion above, so the device sees the rewritten extension
        // list.
        mediaSoupDevice.load(capabilities)
        DyteLogger.debug("Mediasoup::device_loaded")
    }

    /**
     * Builds the receive transport from the room node's model: ICE servers, ICE parameters,
     * candidates and DTLS parameters are converted, the transport is created on the device,
     * registered with call stats, and its event observer is started.
     */
    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = requireNotNull(model.id) { "Cannot create recv transport because id is null" }

        val servers = arrayListOf<IceServer>()
        // Only servers with a non-blank username are kept, and each of those must also carry a
        // credential or credential!! throws. Example: a list with one server without a username
        // and one with username and credential produces a single IceServer.
        iceServers.filter { !it.username.isNullOrBlank() }.forEach {
            servers.add(IceServer(listOf(it.url), it.username!!, it.credential!!))
        }

        // The ICE parameters object and its three fields are required; any null among them throws
        // NullPointerException.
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
            // A present tcpType marks the candidate as "tcp"; without one it is labelled "udp".
            // Related address and port are always left null.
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

        // Fingerprints keep the server's order; a null dtlsParameters or fingerprints list yields
        // none here.
        val fingerprints = mutableListOf<DtlsFingerprint>()
        model.dtlsParameters?.fingerprints?.forEach { fingerprint ->
            val value = fingerprint.value!!
            val algorithm = fingerprint.algorithm!!
            fingerprints.add(DtlsFingerprint(algorithm, value))
        }

        // dtlsParameters is required at this point even though the fingerprint loop tolerated its
        // absence, so a null value fails here.
        val dtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            fingerprints
        )

        DyteLogger.debug("Mediasoup::recvTransport::initializing")
        // Assigning this field releases any handleNewConsumerInternal call waiting in its polling
        // loop.
        receiveTransport = mediaSoupDevice.createRecvTransport(
            id,
            iceParameters,
            candidates,
            dtlsParameters,
            iceServers = servers,
        )
        DyteLogger.debug("Mediasoup::recvTransport::initialized")

        receiveTransport?.let {
            // Call stats get the transport wrapped as a consuming (receive) facade.
            callStatsClient.registerConsumingTransport(TransportFacade(true, it))
        }

        // handleReceiveTransport dereferences receiveTransport with !!, so it must run after the
        // assignment above.
        handleReceiveTransport()
    }

    /**
     * Send-side counterpart of createWebRtcTransportRecv. Besides creating and registering the
     * transport, it starts the observer and then immediately produces local media.
     */
    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = model.id ?: throw IllegalArgumentException("Cannot create prod transport because id is null")

        // get ice servers in proper format, only turn servers have username and password
        val correctIceServers = iceServers.filter { !it.username.isNullOrBlank() }
            .map { IceServer(listOf(it.url), it.username!!, it.credential!!) }

        val iceParameters = IceParameters(
            usernameFragment = model.iceParameters!!.usernameFragment!!,
            password = model.iceParameters!!.password!!,
            iceLite = model.iceParameters!!.iceLite!!
        )

        // A null candidate list becomes an empty list rather than failing.
        val iceCandidates = model.iceCandidates?.map {
            IceCandidate(
                foundation = it.foundation,
                ip = it.ip!!,
                port = it.port!!,
                priority = it.priority!!,
                protocol = Protocol.fromString(it.protocol!!),
                type = IceCandidateType.fromString(it.type!!),
                tcpType = if (it.tcpType != null) TcpType.fromString(it.tcpType!!) else null,
                transport = if (it.tcpType != null) "tcp" else "udp"
            )
        } ?: emptyList()

        // Each fingerprint needs both value and algorithm; a missing list becomes an empty one.
        val dtlsParams = model.dtlsParameters?.fingerprints?.map {
            val value = it.value!!
            DtlsFingerprint(it.algorithm!!, value)
        } ?: emptyList()

        val dtlsParameters = io.evbenor.media.DtlsParameters(
            role = DtlsRole.fromString(model.dtlsParameters!!.role!!),
            fingerprints = dtlsParams
        )

        DyteLogger.debug("Mediasoup::sendTransport::initializing")

        // Any previous send transport reference is overwritten without being closed here.
        sendTransport = mediaSoupDevice.createSendTransport(
            id = id,
            iceParameters = iceParameters,
            iceCandidates = iceCandidates,
            dtlsParameters = dtlsParameters,
            iceServers = correctIceServers
        )

        DyteLogger.debug("Mediasoup::sendTransport::initialized")
        sendTransport?.let {
            callStatsClient.registerProducingTransport(
                TransportFacade(
                    isRecv = false,
                    wrapped = it
                )
            )
        }

        // The observer is attached before produceMedia so the "produce" handler is already
        // collecting when the camera and mic producers are created.
        handleProduceTransport()
        produceMedia()
    }

    /**
     * Produces the camera first and then the microphone, each only if the self role may publish
     * that kind and the meeting type supports producing it.
     */
    override suspend fun produceMedia() {
        DyteLogger.debug("Mediasoup::produceMedia")
        if (controllerContainer.selfController.canPublishVideo() &&
            DyteUtils.getSupportsVideoProduction(controllerContainer.metaController.meetingType))
            connectCameraTransport()

        if (controllerContainer.selfController.canPublishAudio() &&
            DyteUtils.getSupportsAudioProduction(controllerContainer.metaController.meetingType))
            // The empty id has no effect, since connectAudioTransport does not read its argument.
            connectAudioTransport("")
        else
            return
    }

    /**
     * Fire-and-forget: the consumer is created later on serialScope under the consumer mutex. Any
     * exception, including the transport-wait timeout, is logged, and onDone is then not called.
     */
    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        serialScope.launch {
            consumerMutex.withLock {
                try {
                    handleNewConsumerInternal(webSocketConsumerModel, onDone)
                } catch (e: Exception) {
                    DyteLogger.error("DyteMediaSoup::handleNewConsumer", e)
                }
            }
        }
    }

    /**
     * Finds the participant, converts the server's RTP parameters to local form, waits for the
     * receive transport, consumes, records the consumer and registers it with call stats; onDone
     * runs only when every step succeeds. It takes no lock itself, so callers outside
     * handleNewConsumer must serialize it.
     */
    suspend fun handleNewConsumerInternal(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        // The participant must already be in data.joined; otherwise this throws and nothing is
        // created or recorded.
        val participantToAddConsumer = webSocketConsumerModel.peerId.let { currPacticipant ->
            this.data.joined.find { currPacticipant == it.id }
        } ?: throw IllegalStateException("Cannot find participant with peerId ${webSocketConsumerModel.peerId}")

        val consumerId = webSocketConsumerModel.id
        val producerId = webSocketConsumerModel.producerId
        val kind = webSocketConsumerModel.kind
        val rtpParameters = webSocketConsumerModel.rtpParameters
        val encodings = rtpParameters.encodings

        val localEncodings: MutableList<CommonRtpEncodingParameters> = mutableListOf()
        // Only the SSRC of each encoding is carried over; a null SSRC throws, and the value is
        // widened to Long.
        encodings?.forEach { encoding ->
            localEncodings.add(
                CommonRtpEncodingParameters().also { enc ->
                    enc.ssrc = encoding.ssrc!!.toLong()
                },
            )
        }
        DyteLogger.debug(
            "Mediasoup::consumer::initializing",
            mapOf("consumer.kind" to kind, "consumer.producerId" to producerId)
        )

        val localRtpParameters = LocalRtpParameters(
            mid = rtpParameters.mid!!,
            codecs = rtpParameters.codecs!!.map {
                // The kind comes from the mime type text: "video/VP8" contains "video" and maps to
                // video, while "audio/opus" maps to audio.
                val type = if (it.mimeType!!.contains("video")) {
                    RTCRtpMediaType.RTCRtpMediaTypeVideo
                } else {
                    RTCRtpMediaType.RTCRtpMediaTypeAudio
                }

                // Parameters are required; the five named fields are copied into the map under
                // camelCase keys whatever their values.
                val parameters = it.parameters!!

                LocalRtpCodecParameters(
                    kind = type,
                    mimeType = it.mimeType!!,
                    preferredPayloadType = it.preferredPayloadType,
                    clockRate = it.clockRate,
                    numChannels = it.channels,
                    parameters = mutableMapOf(
                        "apt" to JsonPrimitive(parameters.apt),
                        "profileId" to JsonPrimitive(parameters.profileId),
                        "profileLevelId" to JsonPrimitive(parameters.profileLevelId),
                        "packetizationMode" to JsonPrimitive(parameters.packetizationMode),
                        "levelAsymmetryAllowed" to JsonPrimitive(
                            parameters.levelAsymmetryAllowed,
                        ),
                    ),
                    rtcpFeedback = it.rtcpFeedback!!.map { fb ->
                        RtcpFeedback(
                            type = fb.type,
                            parameter = fb.parameter,
                        )
                    }.toMutableList(),
                    payloadType = it.payloadType,
                )
            }.toMutableList(),
            headerExtensions = rtpParameters.headerExtensions!!.map {
                // Header extensions are required; each keeps its id, URI and encrypt flag.
                RtpHeaderExtensionParameters(
                    id = it.id,
                    uri = it.uri,
                    encrypt = it.encrypt,
                )
            }.toMutableList(),
            encodings = localEncodings,
            rtcp = LocalRtcpParameters(
                mux = rtpParameters.rtcp!!.mux,
                cname = rtpParameters.rtcp!!.cname!!,
                reducedSize = rtpParameters.rtcp!!.reducedSize!!,
            ),
        )

        // The room node may offer a consumer just before the receive transport it comes on is made.
        withTimeout(10_000) { while (receiveTransport == null) delay(20) }
        // appData must be present; the peerId and screenShare stored on the consumer here are what
        // handleCloseConsumer and resumeConsumerInternal read back later.
        val consumer = receiveTransport!!.consume(
            consumerId,
            producerId,
            webSocketConsumerModel.peerId,
            kind.let { typeString ->
                RTCRtpMediaType.fromString(type = typeString)
            },
            localRtpParameters,
            mapOf(
                "peerId" to webSocketConsumerModel.appData!!.peerId,
                "screenShare" to webSocketConsumerModel.appData!!.screenShare,
            ),
        )
        // The consumer is recorded only after consume returns, so a failed consume leaves neither
        // list nor map entry behind.
        consumers.add(consumer)
        consumersToParticipants[consumerId] = participantToAddConsumer
        DyteLogger.debug(
            "Mediasoup::consumer::initialized",
            mapOf(
                "consumer.kind" to kind,
                "consumer.id" to consumer.id,
                "consumer.peerId" to participantToAddConsumer.id,
            ),
        )
        // Add consumer to callstats call.
        val consumerStats = ConsumerFacade(
            useTcp = false,
            consumer = consumer,
        )
        callStatsClient.registerConsumer(consumerStats)
        // onDone runs on serialScope while the consumer mutex is still held.
        onDone()
    }

    /**
     * Runs directly on the caller's coroutine, not on serialScope. It looks up the consumer,
     * updates the owning participant according to the consumer's kind, then drops it from both
     * collections; an unknown id is logged and ignored.
     */
    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.id
        DyteLogger.debug(
            "Mediasoup::consumer::closing",
            mapOf(
                "consumer.id" to consumerId,
            ),
        )
        val consumer = consumers.find { currConsumer -> consumerId == currConsumer.id }
        if (consumer == null) {
            DyteLogger.error(
                "Mediasoup::consumer::close::not_found",
                mapOf("consumer.id" to consumerId),
            )
            return
        }
        // peerId is cast to String; a missing or non-Boolean screenShare value counts as false.
        val consumerAppData = ConsumerAppData(
            peerId = consumer.appData["peerId"] as String,
            screenShare = consumer.appData["screenShare"] as? Boolean ?: false,
        )
        // A screen-share consumer clears the participant's screen-share track, a camera consumer
        // turns its video off; audio consumers are just dropped from the lists.
        if (consumerAppData.screenShare) {
            // If either the mapping or the joined participant is missing, this returns before the
            // removals below, so the consumer stays in both collections.
            val consumedFrom = consumersToParticipants[consumerId] ?: return
            val participant = data.joined.find { currPacticipant ->
                currPacticipant.id == consumedFrom.id
            } ?: return
            participant._screenShareTrack = null
            controllerContainer.participantController.onPeerScreenSharedEnded(participant)
        } else if (consumer.track !is AudioStreamTrack) {
            // A camera consumer only triggers the video-muted callback when its participant
            // mapping still exists.
            consumersToParticipants[consumerId]?.let { controllerContainer.participantController.onParticipantVideoMuted(it) }
        }
        consumers.remove(consumer)
        consumersToParticipants.remove(consumerId)

        DyteLogger.debug(
            "Mediasoup::consumer::closed",
            mapOf("consumer.id" to consumerId),
        )
    }

    /**
     * Queues the resume on serialScope under the consumer mutex, so it runs after any consumer
     * creation queued before it.
     */
    override fun resumeConsumer(id: String) {
        serialScope.launch {
            consumerMutex.withLock {
                resumeConsumerInternal(id)
            }
        }
    }

    /**
     * Attaches a resumed video consumer's track to its participant. Audio consumers pass both
     * lookups and then need no further action here.
     */
    private fun resumeConsumerInternal(id: String) {
        val consumer = consumers.firstOrNull { consumer -> consumer.id == id }

        if (consumer == null) {
            DyteLogger.error(
                "Mediasoup::resumeConsumer::consumer not found",
                mapOf("consumer.id" to id)
            )

            return
        }

        val participant = consumersToParticipants[id]
        if (participant == null) {
            DyteLogger.warn(
                "Mediasoup::resumeConsumer::corresponding participant not found",
                mapOf("consumer.id" to id)
            )

            return
        }

        if (consumer.track !is AudioStreamTrack) {
            // video
            val isScreenShare = consumer.appData["screenShare"] as? Boolean == true
            if (isScreenShare) {
                participant._screenShareTrack = consumer.track as VideoStreamTrack
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant._videoTrack = consumer.track as VideoStreamTrack
                // The participant's video-enabled state mirrors the track's enabled flag at resume
                // time.
                participant._videoEnabled = (consumer.track as VideoStreamTrack).enabled
                controllerContainer.participantController.onVideoUpdate(participant)
            }
        }
    }

    /**
     * Produces the camera only when the self role may publish video and camera permission is
     * granted; otherwise it logs and produces nothing.
     */
    override suspend fun connectCameraTransport() {

        if (controllerContainer.selfController.canPublishVideo()
            && controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA)
        ) {
            enableCamImpl()
            return
        }
        DyteLogger.error(
            "Mediasoup::producer::produce_not_permitted",
            mapOf("kind" to "video")
        )
    }

    /**
     * Same gate for audio with the microphone permission.
     */
    override suspend fun connectAudioTransport(id: String) {
        if (controllerContainer.selfController.canPublishAudio()
            && controllerContainer.permissionController.isPermissionGrated(
                PermissionType.MICROPHONE
            )
        ) {
            enableMicImpl()
            return
        }
        DyteLogger.error(
            "Mediasoup::producer::produce_not_permitted",
            mapOf("kind" to "audio")
        )
    }

    /**
     * Runs the checks in order (existing producer, device loaded, video producible, self video
     * enabled), makes sure a local track exists, then creates the producer. Any exception is
     * logged and not rethrown.
     */
    private suspend fun enableCamImpl() {
        try {
            if (cameraProducer != null) {
                return DyteLogger.warn(
                    "Mediasoup::producer::producer_exist",
                    mapOf("kind" to "video")
                )
            }

            // Reading loaded before loadRouterRtpCapabilities has run throws on the uninitialized
            // device, which the catch below logs.
            if (mediaSoupDevice.loaded.not()) {
                return DyteLogger.error("Mediasoup::producer::device_not_loaded")
            }

            if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)) {
                return DyteLogger.error(
                    "Mediasoup::producer::cannot_produce",
                    mapOf("kind" to "video")
                )
            }

            // init sets _videoEnabled only when it created a camera track, so without that this
            // returns quietly.
            if (controllerContainer.selfController.self._videoEnabled.not()) {
                return DyteLogger.debug("Mediasoup::producer::video_disabled")
            }

            // A missing track is taken from the media utilities and enabled; if they also have
            // none, createCameraProducer logs and stops.
            if (localVideoTrack == null) {
                localVideoTrack = mediaUtils.videoTrack
                localVideoTrack?.enabled = true
            }

            createCameraProducer()
        } catch (error: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf("kind" to "video", "stack" to error.stackTraceToString())
            )
        }
    }

    /**
     * Mirror of enableCamImpl for audio. A newly created track starts enabled only if self audio
     * is enabled, and any failure disables the local audio track.
     */
    private suspend fun enableMicImpl() {
        try {
            if (micProducer != null) {
                return DyteLogger.warn(
                    "Mediasoup::producer::producer_exist",
                    mapOf("kind" to "audio")
                )
            }

            if (!mediaSoupDevice.loaded) {
                return DyteLogger.error("Mediasoup::producer::device_not_loaded")
            }

            if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)) {
                return DyteLogger.error(
                    "Mediasoup::producer::cannot_produce",
                    mapOf("kind" to "audio")
                )
            }

            if (localAudioTrack == null) {
                localAudioTrack = mediaUtils.createAudioTrack()
                localAudioTrack?.enabled =
                    controllerContainer.selfController.self._audioEnabled
            }

            createMicProducer()
        } catch (error: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf("kind" to "audio", "stack" to error.stackTraceToString())
            )
            localAudioTrack?.enabled = false
        }
    }

    /**
     * Produces the microphone on the send transport. It needs a transport and a track, publish
     * permission and no existing mic producer, and each failed check only logs.
     */
    private suspend fun createMicProducer() {
        if (sendTransport == null || localAudioTrack == null) {
            return DyteLogger.error(
                "Mediasoup::producer::Send transport or local audio track is null"
            )
        }

        if (!controllerContainer.selfController.canPublishAudio()) {
            return DyteLogger.warn(
                "Mediasoup::producer::produce_not_permitted",
                mapOf("kind" to "audio")
            )
        }

        // Because an existing producer short-circuits here, repeated unmutes after joining only
        // re-enable the track.
        if (micProducer != null) {
            return DyteLogger.debug(
                "Mediasoup::producer::already_exists"
            )
        }

        // Only peerId reaches the producer's appData, so the send transport's "produce" handler
        // sees no screenShare key and reports this as a non-screen-share producer.
        val consumerAppData = ConsumerAppData(
            screenShare = false,
            peerId = controllerContainer.metaController.peerId
        )
        DyteLogger.debug(
            "Mediasoup::producer::initializing"
        )

        // The media utilities' audio stream is required; a null stream throws NullPointerException
        // to the caller.
        micProducer = sendTransport!!.produce(
            localAudioTrack!!,
            mediaUtils.audioStream!!,
            appData = mapOf(
                "peerId" to consumerAppData.peerId
            ),
            source = ""
        )
        micProducer?.let { producer ->
            DyteLogger.debug(
                "Mediasoup::producer::initialized",
                mapOf(
                    "producer.kind" to "audio",
                    "producer.id" to producer.id
                )
            )
            // The facade shadows the producer name inside this block and is registered as
            // non-video.
            val producer = ProducerFacade(
                isVideo = false,
                producer = producer
            )
            callStatsClient.registerProducer(producer)
        }
    }

    /**
     * Produces the camera on the send transport. An existing producer blocks this only while it is
     * still open, so a closed one, such as after muteSelfVideo, is replaced.
     */
    private suspend fun createCameraProducer() {
        val cameraProducer = this.cameraProducer
        if (cameraProducer != null && !cameraProducer.closed) {
            DyteLogger.error("MediasoupCamera producer already exists and is open")
            return

        }

        if (this.sendTransport==null|| this.localVideoTrack == null){
            DyteLogger.error("Mediasoup::producer::Send transport or local video track is null")
            return
        }

        if (!controllerContainer.getSelfController().canPublishVideo()) {
            DyteLogger.warn("Mediasoup::producer::produce_not_permitted", mapOf("kind" to "video"))
            return
        }

        val customAppData = ConsumerAppData(false, controllerContainer.getMetaController().peerId)
        // An ended track is swapped for the media utilities' current track before producing.
        if (localVideoTrack?.getReadyState() is MediaStreamTrackState.Ended) {
            this.localVideoTrack = mediaUtils.getVideoTrack()
        }
        // Self's video track is updated before produce, so it already points at the track about to
        // be sent.
        controllerContainer.getSelfController().getSelf()._videoTrack = this.localVideoTrack

        DyteLogger.debug("Mediasoup::producer::initializing", mapOf("producer.kind" to "video"))
        // One active encoding at full resolution: a scale factor of 1.0 means no downscaling.
        val encoding = CommonRtpEncodingParameters()
        encoding.active = true
        encoding.scaleResolutionDownBy = 1.0
        val encodings = listOf(encoding)

        val appData = mapOf(
            "peerId" to customAppData.peerId,
        )

        // Arguments are positional. If the capabilities list no VP8 codec, first throws
        // NoSuchElementException; if the capabilities are null, a null codec is passed.
        this.cameraProducer = sendTransport!!.produce(
            localVideoTrack!!,
            mediaUtils.getVideoStream()!!,
            encodings,
            null,
            // the camera stream is sent with the VP8 codec
            mediaSoupDevice.rtpCapabilities()?.codecs?.first { item ->
                item.mimeType.lowercase() == "video/vp8"
            },
            false,
            false,
            false,
            appData,
            "",
        )


        // Both the log and the stats registration are skipped if produce returns null.
        this.cameraProducer?.let { producer ->
            DyteLogger.debug("Mediasoup::producer::initialized", mapOf("producer.kind" to "video", "producer.id" to producer.id))
            val facade = ProducerFacade(false, producer)
            callStatsClient.registerProducer(facade)
        }

    }

    /**
     * Stops the local screen share on serialScope while holding the semaphore. It always returns
     * true, including when there was no screen-share producer.
     */
    override suspend fun stopShareScreen(reason: String): Boolean {
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                DyteLogger.debug("stopShareScreen()")
                controllerContainer.getSelfController().getSelf()._screenShareTrack = null
                // Self's track and the platform share are cleared before the producer check, so
                // they are reset even when no producer exists.
                mediaUtils.cleanupScreenshare()

                controllerContainer.getRoomNodeSocketService().sendMessage(
                    OutboundMeetingEventType.CLOSE_PRODUCER, JsonObject(
                        mapOf("producerId" to JsonPrimitive(screenshareProducer?.id ?: return@withContext))
                    )
                )
                // The field keeps the closed producer; startShareScreen treats a closed one as
                // absent, and cleanupProducers and handleCloseProducer set it to null.
                screenshareProducer?.close(reason)
                controllerContainer.getParticipantController()
                    .onPeerScreenSharedEnded(controllerContainer.getSelfController().getSelf())

                controllerContainer.getSelfController().emitEvent { it.onScreenShareStopped() }
                return@withPermit
            }
        }
        return true
    }

    /**
     * Sends the audio-off stats event only after the room is joined, then disables the local
     * track. The mic producer and the track itself are kept.
     */
    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelf")
        if(controllerContainer.getSelfController()._roomJoined){
            callStatsClient.sendAudioToggleEvent(false)
        }
        localAudioTrack?.setEnabled(false)
        return true
    }

    /**
     * Ensures a local audio track exists. Before joining, it only enables the track; after
     * joining, it also makes sure the mic producer exists and reports the toggle.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelf")
        if (localAudioTrack == null) {
            localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        }

        // the mic producer is only created once the room is joined
        if (!controllerContainer.selfController._roomJoined) {
            DyteLogger.info("Mediasoup::unmuteSelf::room_not_joined")
            localAudioTrack?.enabled = true;
            return true
        }

        // createMicProducer returns early when a producer already exists, so this step matters
        // only for the first unmute after joining.
        createMicProducer()
        callStatsClient.sendAudioToggleEvent(true)
        localAudioTrack?.enabled = true;
        return true
    }

    /**
     * Before joining, it disables and drops the local camera track. After joining, it reports the
     * toggle and closes the camera producer, then tells the controller about the video producer id
     * it holds.
     */
    override suspend fun muteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelfVideo")
        if (!controllerContainer.selfController._roomJoined) {
            DyteLogger.debug("Mediasoup::muteSelfVideo::room_not_joined")
            localVideoTrack?.enabled = false;
            localVideoTrack = null
            return true
        }

        callStatsClient.sendVideoToggleEvent(false)

        // The closed producer stays in cameraProducer; createCameraProducer checks closed and
        // replaces it on the next unmute.
        cameraProducer?.let {
            it.close()

            controllerContainer.mediaSoupController.getVideoProduceId()?.let { producerId ->
                controllerContainer.mediaSoupController.onProducerClose(producerId)
            }
            localVideoTrack = null
            return true
        }

        localVideoTrack = null
        return true
    }

    /**
     * Takes a fresh track from the media utilities when the camera stream was reported killed, no
     * track exists or the track has ended. The producer is created only once the room is joined.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        DyteLogger.debug("Mediasoup::unmuteSelfVideo")
        val videoTrack = localVideoTrack

        if (onCameraStreamKilled || videoTrack == null || videoTrack.readyState is MediaStreamTrackState.Ended) {
            localVideoTrack = mediaUtils.videoTrack
        }

        if (!controllerContainer.selfController._roomJoined) {
            DyteLogger.debug("Mediasoup::unmuteSelfVideo::room_not_joined");
        } else {
            createCameraProducer()
            callStatsClient.sendVideoToggleEvent(true)
        }
        // The track is enabled after producer creation and then published as self's video track,
        // whether or not the room is joined.
        localVideoTrack?.enabled = true

        controllerContainer.selfController.self._videoTrack = localVideoTrack
        return true
    }

    /**
     * Closes every open consumer and then empties both the list and the map; already closed
     * consumers are skipped.
     */
    override suspend fun cleanupConsumers() {
        // iterate over a copy, the list is cleared afterwards
        ArrayList(consumers).forEach {
            if (!it.closed) {
                it.close()
            }
        }

        consumersToParticipants.clear()
        consumers.clear()
        DyteLogger.debug("Mediasoup::cleanupConsumers")
    }

    /**
     * Closes the camera and mic producers and stops the screen share through stopShareScreen,
     * which sends its close message only if a share producer exists. Then it clears all three
     * producer fields.
     */
    override suspend fun cleanupProducers(reason: String?) {
        cameraProducer?.let {
            it.close("disconnection cleanup")
        }
        micProducer?.let {
            it.close("disconnection cleanup")
        }

        stopShareScreen("disconnection cleanup")

        cameraProducer = null
        micProducer = null
        screenshareProducer = null
    }

    /**
     * Replaces both local track references with newly created tracks; producers are not touched
     * here.
     */
    override suspend fun refreshTracks() {
        val utils = controllerContainer.platformUtilsProvider.mediaUtils
        localAudioTrack = utils.createAudioTrack()
        localVideoTrack = utils.createVideoTrack()
    }

    /**
     * Starts a screen share on serialScope under the semaphore. It refuses while a share producer
     * is open, while the send transport is missing or while another start is in progress, and it
     * fires started or failed events on the self controller.
     */
    override suspend fun startShareScreen() {
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                val producer = screenshareProducer

                // The condition is true only for an existing, open producer; both null and closed
                // fall through to a new share.
                if (producer?.closed == false) {
                    DyteLogger.error(
                        "MediasoupCamera producer already exists and is open",
                    )
                    return@withPermit
                }

                if (sendTransport == null) {
                    DyteLogger.error("Mediasoup::producer::Send transport is null")
                    return@withPermit
                }

                if (controllerContainer.selfController
                        .screenshareInitInProgress
                ) {
                    DyteLogger.debug(
                        "DyteCommonMediaUtils::getScreenshareStream::screenshare already initialized",
                    )
                    return@withPermit
                }
                // The in-progress flag is set before the try, and the finally clears it on every
                // exit from the try, including early returns and exceptions.
                controllerContainer.selfController
                    .screenshareInitInProgress = true
                try {

                val screenshareStream =
                    mediaUtils.getScreenShareStream(
                        controllerContainer.selfController,
                    )
                // A null stream means the platform could not provide one; the failure event fires
                // and the finally resets the flag.
                if (screenshareStream == null) {
                    controllerContainer.selfController
                        .emitEvent { it.onScreenShareStartFailed() }
                    return@withPermit
                }
                val (videoTrack, videoStream) = screenshareStream
                val peerId = controllerContainer.metaController.peerId

                val appData = ConsumerAppData(false, peerId)

                val self = controllerContainer.selfController.self
                // Self's screen-share track is set before produce runs.
                self._screenShareTrack = videoTrack

                DyteLogger.warn(
                    "Mediasoup::producer::initializing",
                    mapOf("producer.kind" to "video", "screenshare" to "true"),
                )

                // The screenShare flag in appData makes the "produce" handler report this producer
                // as a screen share. Like the camera, it requires a VP8 codec in the capabilities.
                val producerInternal =
                    sendTransport!!.produce(
                        videoTrack,
                        videoStream,
                        codec =
                            mediaSoupDevice
                                .rtpCapabilities()
                                ?.codecs
                                ?.first {
                                    it.mimeType.lowercase() == "video/vp8"
                                },
                        appData =
                            mapOf(
                                "screenShare" to true,
                                "peerId" to appData.peerId,
                            ),
                        source = "",
                    )

                // this@DyteMediaSoup is needed to reach the class field from inside the nested
                // lambdas.
                this@DyteMediaSoup.screenshareProducer = producerInternal
                controllerContainer.participantController
                    .onPeerScreenShareStarted(
                        controllerContainer.selfController.self,
                    )

                controllerContainer.selfController.emitEvent { it.onScreenShareStarted() }
                DyteLogger.debug(
                    "Mediasoup::producer::initialized screenshare",
                    mapOf(
                        "producer.kind" to "video",
                        "producer.id" to producerInternal.id,
                    ),
                )
                callStatsClient.registerProducer(
                    ProducerFacade(false, producerInternal),
                )
                } finally {
                    controllerContainer.selfController
                        .screenshareInitInProgress = false
                }
            }
        }
    }

    /**
     * Closes and forgets both transports. A consumer created afterwards waits in its polling loop
     * until a new receive transport is assigned, up to the timeout.
     */
    override suspend fun cleanupTransport() {
        receiveTransport?.close()
        sendTransport?.close()

        receiveTransport = null
        sendTransport = null
    }

    /**
     * Mutes first, so the stats toggle events are sent while the transports still exist, then
     * closes the transports, disposes platform media and ends stats. Any exception is logged and
     * skips the remaining steps.
     */
    override suspend fun leaveCall() {
        try {
            DyteLogger.info("Mediasoup::leaveCall")
            muteSelfAudio()
            muteSelfVideo()
            cleanupTransport()
            mediaUtils.dispose()
            localAudioTrack = null
            localVideoTrack = null
            callStatsClient.stopPingStats()
            callStatsClient.sendDisconnectEvent()
        } catch (e: Exception) {
            DyteLogger.error("Mediasoup::leaveCall::error", e)
        }
    }

    /**
     * Returns the local audio and video tracks as a pair; either may be null.
     */
    override fun getSelfTrack(): Pair<Any?, io.evbenor.webrtc.VideoStreamTrack?> {
        return localAudioTrack to localVideoTrack
    }

    /**
     * Switching is ignored unless a local video track exists and is enabled.
     */
    override fun switchCamera(deviceId: String?) {
        if (localVideoTrack?.enabled == true) {
            mediaUtils.switchCamera(deviceId)
        }
    }

    override fun handleResumeConsumer(id: String) {
        TODO("Not yet implemented")
    }

    override fun handlePauseConsumer(id: String) {
        TODO("Not yet implemented")
    }

    /**
     * Closes whichever producer has this id, checking mic, camera and screen share in that order.
     * With a null id and no mic producer, null == null picks the first branch, which only sets
     * micProducer to null.
     */
    override suspend fun handleCloseProducer(id: String?) {
        if (micProducer?.id == id) {
            micProducer?.close("server producer close")
            micProducer = null
        } else if (cameraProducer?.id == id) {
            cameraProducer?.close("server producer close")
            cameraProducer = null
        } else if (screenshareProducer?.id == id) {
            screenshareProducer?.close("server producer close")
            screenshareProducer = null
        }
    }

    /**
     * Only records the flag; the next unmuteSelfVideo uses it to fetch a new camera track.
     */
    override fun onCameraStreamKilled() {
        onCameraStreamKilled = true
    }

    /**
     * Collects the receive transport's events on serialScope. A "connect" converts the local DTLS
     * parameters to the outbound model and passes them as JSON to the media soup controller; a
     * "close" hands each current consumer to call stats.
     */
    private fun handleReceiveTransport() {
        receiveTransport!!.observer.onEach {
            when (it.name) {
                "connectionstatechanged" -> DyteLogger.info(
                    "Mediasoup::recvTransport::status_changed",
                    mapOf("state" to it.`data`?.get("state").toString())
                )

                "connect" -> {
                    DyteLogger.debug("Mediasoup::recvTransport::connect")
                    // The event data must contain dtlsParameters of the media library's type;
                    // otherwise the cast or !! throws inside the collector.
                    val dtlsParams = it.`data`!!.get("dtlsParameters") as io.evbenor.media.DtlsParameters
                    val fingerprints = dtlsParams.fingerprints.map { x ->
                        Fingerprint(x.algorithm, x.value)
                    }
                    // Converts the role enum to the value the outbound model expects.
                    val role = DtlsRole.value(dtlsParams.role)
                    val params = DtlsParameters(fingerprints, role)
                    controllerContainer.getMediaSoupController().onReceiveTransportConnected(
                        receiveTransport!!.id, Json.encodeToString(params)
                    )
                }

                "close" -> {
                    DyteLogger.info("Mediasoup::recvTransport::close")
                    // Uses the consumers present when the close event is handled; nothing is
                    // removed from the list here.
                    consumers.forEach {
                        callStatsClient.registerConsumerListenerOnTransportClose(
                            ConsumerFacade(false, it)
                        )
                    }
                }

                else -> {}
            }
        }.launchIn(serialScope)
    }

    // Observes the send transport's events (produce, close, connect and
    // connection state changes) and forwards them to the media soup controller.
    private fun handleProduceTransport() {
        // The collector runs on serialScope, the same single-parallelism scope used for consumer
        // work.
        sendTransport!!.observer.onEach {
            when (it.name) {
                "connect" -> {
                    DyteLogger.debug(
                        "Mediasoup::sendTransport::ice_state_connected",
                    )

                    // DTLS fingerprints and role are converted the same way as on the receive side
                    // before being serialized with the explicit outbound serializer.
                    val dtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val fingerprints = mutableListOf<Fingerprint>()
                    dtlsParameters.let {
                        for (f in it.fingerprints) {
                            fingerprints.add(
                                Fingerprint(
                                    algorithm = f.algorithm,
                                    value = f.value,
                                ),
                            )
                        }
                    }
                    val dtlsRole = DtlsRole.value(dtlsParameters.role)
                    val dtlsParams =
                        io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters(
                            fingerprints, dtlsRole,
                        )
                    controllerContainer.mediaSoupController.onSendTransportConnected(
                        sendTransport!!.id,
                        Json.encodeToString(
                            io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters.serializer(),
                            dtlsParams,
                        ),
                    )
                }

                "produce" -> {
                    DyteLogger.debug(
                        "Mediasoup::sendTransport::onProduce",
                    )
                    // The event must carry rtpParameters; a missing value fails the cast to the
                    // non-null type.
                    val rtpParameters = it.data?.get("rtpParameters") as LocalRtpParameters
                    val codecsList: MutableList<Codec> = mutableListOf()
                    val extensionsList: MutableList<HeaderExtension> = mutableListOf()
                    val encodings: MutableList<Encodings> = mutableListOf()

                    val mRtcp = Rtcp(
                        rtpParameters.rtcp?.cname,
                        rtpParameters.rtcp?.reducedSize,
                        rtpParameters.rtcp?.mux,
                    )
                    // Holds the kind of the codec being converted, so the channel choice below
                    // uses the current codec's kind.
                    var codecKind: Any? = null
                    for (codec in rtpParameters.codecs) {
                        val rtcpFeedbackList = mutableListOf<CodecRtcpFeedback>()
                        for (i in codec.rtcpFeedback) {
                            rtcpFeedbackList.add(CodecRtcpFeedback(i.type, i.parameter))
                        }
                        codecKind = RTCRtpMediaType.value(codec.kind)

                        codecsList.add(
                            Codec(
                                RTCRtpMediaType.value(codec.kind),
                                codec.mimeType,
                                codec.payloadType,
                                codec.clockRate,
                                // FIXME: Audio channels are always 2
                                if (codecKind == "audio") 2 else codec.numChannels,
                                rtcpFeedbackList,
                                CodecParameters(
                                    codec.parameters["x-google-start-bitrate"] as Int?,
                                    codec.parameters["apt"] as Int?,
                                    codec.parameters["profileId"] as Int?,
                                    codec.parameters["packetization-mode"] as Int?,
                                    codec.parameters["level-asymmetry-allowed"] as Int?,
                                    codec.parameters["profile-level-id"] as String?,
                                ),
                                codec.preferredPayloadType,
                            ),
                        )
                    }
                    for (extension in rtpParameters.headerExtensions) {
                        extensionsList.add(
                            HeaderExtension(
                                uri = extension.uri,
                                id = extension.id,
                                encrypt = extension.encrypt,
                            ),
                        )
                    }
                    rtpParameters.encodings?.let {
                        for (e in it) {
                            // SSRCs are narrowed from Long to Int, keeping the low 32 bits:
                            // 3000000000 becomes -1294967296.
                            encodings.add(Encodings(e.ssrc?.toInt()))
                        }
                    }
                    val produceRtpParameter = ConsumerRtpParameters(
                        codecsList,
                        extensionsList,
                        encodings,
                        mRtcp,
                        rtpParameters.mid,
                    )

                    val rtpParametersString = Json.encodeToString(
                        ConsumerRtpParameters.serializer(),
                        produceRtpParameter,
                    )

                    // A missing appData becomes an empty map, so the peerId below becomes the
                    // string "null".
                    val appData = it.data?.get("appData") ?: mapOf<String, Any?>()

                    appData as Map<*, *>
                    val producerAppData = ConsumerAppData(
                        peerId = appData["peerId"].toString(),
                    )
                    var isScreenShare = false
                    // The presence of the key marks a screen share, even when its value is false.
                    if (appData.containsKey("screenShare")) {
                        producerAppData.screenShare = appData["screenShare"] as Boolean
                        isScreenShare = true
                    }
                    val producerAppDataString = Json.encodeToString(
                        ConsumerAppData.serializer(),
                        producerAppData,
                    )
                    DyteLogger.debug("Mediasoup::produce $appData")

                    // The controller returns the server's producer id. The kind is sent as
                    // lowercased text, and the id is emitted back on the transport's external
                    // observer as "returnProduce".
                    val producerId = controllerContainer.mediaSoupController.onProduce(
                        sendTransport!!.id,
                        it.data?.get("kind").toString().lowercase(),
                        rtpParametersString,
                        producerAppDataString,
                        isScreenShare,
                    )

                    sendTransport!!.externalObserver.emit(
                        EmitData(
                            "returnProduce",
                            mapOf(
                                "producerId" to producerId,
                            ),
                        ),
                    )
                }

                "connectionstatechanged" -> {
                    DyteLogger.info(
                        "Mediasoup::sendTransport::status_changed", mapOf(
                            "status" to it.data?.get("state").toString(),
                        )
                    )
                }

                "close" -> {
                    DyteLogger.info("Mediasoup::sendTransport::onClose")

                    // Only the mic and camera producers are handed to call stats on transport
                    // close.
                    if (micProducer != null) {
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer = ProducerFacade(false, micProducer!!),
                        )
                    }
                    if (cameraProducer != null) {
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer = ProducerFacade(false, cameraProducer!!),
                        )
                    }
                }

                "producerClose", "newproducer" -> {
                }
            }
        }.launchIn(serialScope)
    }
}

// The container's parts and the media's tracks, as this engine reads them: through getters.
private fun IControllerContainer.getSelfController(): SelfController = selfController
private fun IControllerContainer.getMetaController(): IMetaController = metaController
private fun IControllerContainer.getParticipantController(): ParticipantController = participantController
private fun IControllerContainer.getRoomNodeSocketService(): RoomNodeSocketService = roomNodeSocketService
private fun IControllerContainer.getMediaSoupController(): MediaSoupController = mediaSoupController
private fun IDytePlatformUtilsProvider.getMediaUtils(): IDyteMediaUtils = mediaUtils
private fun IDytePlatformUtilsProvider.getPlatformUtils(): IDytePlatformUtils = platformUtils
private fun IDytePlatformUtils.getOsName(): String? = osName
/**
 * Plain getters over existing properties, used by the class above in place of direct property
 * reads.
 */
private fun SelfController.getSelf() = self
/**
 * Returns the media utilities' current video track, which may be null.
 */
private fun IDyteMediaUtils.getVideoTrack(): VideoStreamTrack? = videoTrack
private fun IDyteMediaUtils.getVideoStream(): MediaStream? = videoStream
