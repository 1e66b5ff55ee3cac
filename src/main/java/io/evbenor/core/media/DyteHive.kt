/*
 * Runs WebRTC media for a meeting against an SFU reached through socketHandler. init() builds the
 * HiveDevice and local tracks, and setupTransports then opens one send and one receive transport,
 * so that order is required. Local camera, mic and screen share become producers keyed by
 * ProducerType.toString() in _producers, while remote tracks become consumers keyed by consumer id
 * in _consumers, linked to participants through consumersToParticipants and
 * producerIdToConsumerIdMap. Transport events flow into observeTransport, which answers
 * negotiation and produce requests over the socket and rebuilds a transport whose state turns
 * "failed". Self and participant models are updated alongside, and controller events fire for each
 * change.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.controllers.meetingConfig
import io.evbenor.core.controllers.meetingType
import io.evbenor.core.controllers.peerId
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.DCMessageChunked
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTrackType
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportEmitData
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import media.RenegotiateRequest
import media.Target
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerToggleRequest

/**
 * Takes the room participants whose joined list is searched for each consumer's peer, the
 * controller container used for permissions, meeting config, self state and events, the SFU socket
 * handler for every signalling request, and the call-stats client that transports, producers and
 * consumers are registered with.
 */
internal class DyteHive(
    private val data: DyteRoomParticipants,
    controllerContainer: IControllerContainer,
    private val socketHandler: HiveSFUSocketHandler,
    private val callStatsClient: CallStats
) : IDyteHive {
    /**
     * Serial scope handed to HiveDevice, so device work it schedules runs one task at a
     * time, in order.
     */
    internal val serialScope =
        CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteHive"))
    /**
     * Scope on the Default dispatcher that collects each transport's observer flow in
     * handleTransport, so transport events are handled apart from the single-threaded serialScope
     * queue.
     */
    private val defScope =
        CoroutineScope(Dispatchers.Default)

    /**
     * Set only by init(); until then createWebRtcTransportRecv fails on the null device inside its
     * try, and createWebRtcTransportProd gets a null transport there, so both only log the error.
     */
    private var _device: HiveDevice? = null
    /**
     * Assigned only after the new transport has connected and been registered with call stats; a
     * throw in those steps leaves the previous value in place. It is nulled when its state turns
     * "failed" and in cleanupTransport.
     */
    internal var _recvTransport: HiveTransport? = null
    /**
     * Unlike the receive side, this is assigned straight after createSendTransport, before init()
     * and connect(), so observeTransport can already match it in onConnect.
     */
    private var _sendTransport: HiveTransport? = null
    /**
     * Consumer id to consumer; entries are added in initConsumer and removed by
     * handleCloseConsumer or cleared all at once in cleanupConsumers().
     */
    private val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
    /**
     * Producer type string, for example ProducerType.CAM.toString(), to producer; a second
     * producer of the same type replaces the entry without closing the first one.
     */
    internal val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    /**
     * Maps a remote producer id to the local consumer id receiving it; it is filled in
     * initConsumer, has entries removed in closeConsumers, and is emptied whenever a new receive
     * transport is created, because consumers of an old transport no longer apply.
     */
    override val producerIdToConsumerIdMap = mutableMapOf<String, String>()
    /**
     * Consumer id to the joined participant it belongs to; entries exist only when a consumer's
     * peerId matched a joined participant, and the pause, resume and close handlers return early
     * for any consumer without one.
     */
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant?>()
    private var _controllerContainer: IControllerContainer
    /**
     * Exposed through getObserverFlow; a MutableSharedFlow built with default arguments has no
     * replay, so a value emitted while nobody collects is lost.
     */
    private val observer = MutableSharedFlow<HiveEmitData>()
    internal val producerCloseMutex = Mutex()
    /**
     * Local mic track, created in init() when allowed, lazily in unmuteSelfAudio, and anew in
     * refreshTracks; getSelfTrack returns it.
     */
    private var localAudioTrack: AudioStreamTrack? = null
    /**
     * Local camera track; init() takes it from mediaUtils.videoTrack, while refreshTracks and
     * unmuteSelfVideo call createVideoTrack().
     */
    private var localVideoTrack: VideoStreamTrack? = null

    /**
     * One permit; onProduce acquires it before launching each producer request, and releases it
     * once the SFU has given the producer its id.
     */
    private val produceSemaphore = Semaphore(1)

    /**
     * One permit, held while a screen share starts or stops.
     */
    private val semaphore = Semaphore(1)

    init {
        _controllerContainer = controllerContainer
    }

    override fun getSfuSocketHandler(): HiveSFUSocketHandler {
        return socketHandler
    }

    override fun getObserverFlow(): MutableSharedFlow<HiveEmitData> {
        return observer
    }

    /**
     * Returns _consumers itself as a read-only view, not a copy, so readers see later additions
     * and removals.
     */
    override val consumers: Map<String, HiveConsumer>
        get() = _consumers
    private val producers: Map<String, HiveProducer>
        get() = _producers


    /**
     * Sets up the device and decides which local tracks exist but creates no producers; those come
     * later through produceMedia, shareCam or shareMic once transports are up.
     */
    override fun init() {
        val hiveLogger: IMediaClientLogger = HiveLogger()

        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(_controllerContainer.platformUtilsProvider.platformUtils.osName)

        // The device gets serialScope, so device work it schedules is queued on the same
        // single-threaded dispatcher as producer and consumer handling here.
        _device = HiveDevice(HiveDeviceOptions(), serialScope, hiveLogger)
        startCallStats()

        var enableVideo = _controllerContainer.metaController.meetingConfig.enableVideo
        var enableAudio = _controllerContainer.metaController.meetingConfig.enableAudio

        when {
            // All four conditions must hold. For example, with camera permission granted, video
            // publishing allowed and enableVideo true but meeting type AUDIO_ROOM, the else branch
            // runs and self's video stays as it was.
            _controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) && _controllerContainer.selfController.canPublishVideo() && enableVideo && _controllerContainer.metaController.meetingType != DyteMeetingType.AUDIO_ROOM -> {
                DyteLogger.info("DyteHive: init: creating video track")
                localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
                // Only the video track is placed on self here; the audio track stays private, and
                // self's audio state is marked enabled below.
                _controllerContainer.selfController.self._videoTrack = localVideoTrack
                _controllerContainer.selfController.self._videoEnabled = true
            }
            else -> {
                DyteLogger.info("DyteHive: init with no camera")
            }
        }

        when {
            // Unlike video, the audio branch has no meeting-type check, so an AUDIO_ROOM still
            // gets a mic track when permission and config allow.
            _controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) && _controllerContainer.selfController.canPublishAudio() && enableAudio -> {
                DyteLogger.info("DyteHive: init: creating audio track")
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
                _controllerContainer.selfController.self._audioEnabled = true
            }
            else -> {
                DyteLogger.info("DyteHive: init with no microphone")
            }
        }
    }

    /**
     * Authenticates the stats client with self's peer id before starting its periodic ping stats;
     * leaveCall stops them with stopPingStats.
     */
    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(_controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000)
    }

    /**
     * Matching ignores case, so "ANSWER" gives Answer and "offer" gives Offer; any other string
     * gives null, and the callers here apply !! to the result, so an unknown type throws inside
     * their try blocks.
     */
    internal fun stringToSessionDescriptionType(type: String): SessionDescriptionType? {
        return when(type.lowercase()) {
            "offer" -> SessionDescriptionType.Offer
            "answer" -> SessionDescriptionType.Answer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            else -> null
        }
    }

    /**
     * When no ICE servers are passed in, a fresh list is fetched from the API client. The send
     * transport is built before the receive one, and each creator returns at once if its transport
     * is already connected.
     */
    override suspend fun setupTransports(iceServers: List<IceServerData>?): Unit {
        var iceServers_ = iceServers
        if (iceServers == null) iceServers_ = _controllerContainer.apiClient.getICEServers().iceServers
        createWebRtcTransportProd(null, iceServers_!!)
        createWebRtcTransportRecv(null, iceServers_)
    }

    /**
     * Applies an SFU offer to the transport, then sends the resulting answer back as a SUBSCRIBER
     * renegotiation tagged with the transport id, and returns the answer. The type is lowercased
     * to the same spelling stringToSessionDescriptionType reads.
     */
    internal suspend fun negotiate(transport: HiveTransport, offer: SessionDescription): SessionDescription {
        val answer = transport.setRemoteOffer(offer)
        val sdp = media.SessionDescription(
            Target.SUBSCRIBER,
            answer.type.toString().lowercase(),
            answer.sdp
        )
        val renegotiateReq = RenegotiateRequest(
            transport.id!!,
            sdp
        )
        socketHandler.renegotitateSessionDescription(renegotiateReq)
        return answer
    }

    /**
     * Both transport creators call this between transport.init() and transport.connect(); each
     * event the transport emits is passed to the handler built by observeTransport.
     */
    private suspend fun handleTransport(transport: HiveTransport, consuming: Boolean) {
        transport.observer.onEach(observeTransport(consuming, this, transport)).launchIn(defScope)
    }

    /**
     * The model argument is not read. If the current receive transport is already connected, no
     * new one is built.
     */
    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>): Unit {
        if (_recvTransport?.connected == true) {
            return
        }

        val rtcIceServers: MutableList<IceServer> = mutableListOf()

        // Only servers with a username carry usable credentials
        val iceServersFiltered = iceServers.filter {  !it.username.isNullOrBlank() }
        iceServersFiltered.forEach {
            rtcIceServers.add(IceServer(listOf(it.url), it.username!!, it.credential!!))
        }

        try {
            val options = HiveTransportOptions(iceServers=rtcIceServers)
            // createRecvTransport, init, observer hookup, connect and stats registration all run
            // inside one try, so any failure is logged and the method still reaches the debug line
            // below with the old transport id or null.
            val transport = _device!!.createRecvTransport(options)
            transport.init()
            handleTransport(transport, true)
            transport.connect()
            callStatsClient.registerConsumingTransport(
                TransportFacade(
                    recv = true,
                    transport = transport
                )
            )
            _recvTransport = transport
            // Forgets producer-to-consumer links from the previous receive transport once the new
            // one is in place.
            producerIdToConsumerIdMap.clear()
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on creating recv transport: $err")
        }

        DyteLogger.debug("DyteHive: Recv Transport created with ID = ${_recvTransport?.id}")
    }

    /**
     * Mirrors createWebRtcTransportRecv for publishing; the model argument is not read, and a
     * connected send transport means nothing is done.
     */
    override suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>) {
        if(_sendTransport?.connected == true) {
            return
        }

        val rtcIceServers: MutableList<IceServer> = mutableListOf()

        val iceServersFiltered = iceServers.filter {  !it.username.isNullOrBlank() }
        iceServersFiltered.forEach {
            rtcIceServers.add(IceServer(listOf(it.url), it.username!!, it.credential!!))
        }

        try {
            val options = HiveTransportOptions(iceServers = rtcIceServers)
            _sendTransport = _device?.createSendTransport(options)
            _sendTransport?.init()
            handleTransport(_sendTransport!!, false)
            _sendTransport?.connect()
            callStatsClient.registerPublishingTransport(
                TransportFacade(
                    recv = false,
                    transport = _sendTransport as HiveTransport
                )
            )
            // Drops producer entries from any earlier send transport without closing them, since
            // they cannot publish on this new transport.
            _producers.clear()
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on creating send transport: $err")
        }
    }

    /**
     * Builds the per-event handler for one transport; consuming tells whether it is the receive
     * transport. Every branch except onProduce launches its work in a new Default-dispatcher
     * coroutine and returns at once, so the collector moves straight on to the next event.
     */
    private fun observeTransport(
        consuming: Boolean,
        hive: DyteHive,
        transport: HiveTransport
    ): suspend (HiveTransportEmitData) -> Unit {
        return { result ->
            result.whenHas(
                onConnect = {
                    DyteLogger.debug("DyteHive::onConnect: - ${transport.id}")
                    CoroutineScope(Dispatchers.Default).launch {
                        // Compares against the current send transport to choose which stats facade
                        // to mark connected; every other transport is reported as the receive
                        // transport.
                        if(transport == hive._sendTransport) {
                            DyteLogger.debug("DyteHive: produce transport connected")

                            hive.callStatsClient.setTransportConnected(
                                TransportFacade(
                                    false,
                                    transport = hive._sendTransport as HiveTransport
                                ),
                            )
                        } else {
                            hive.callStatsClient.setTransportConnected(
                                TransportFacade(
                                    true,
                                    transport = hive._recvTransport as HiveTransport
                                ),
                            )
                        }
                    }
                },
                onNegotiate = {
                    DyteLogger.debug("DyteHive: onNegotiate: \n$it")

                    val kind = transport.kind
                    if (kind != null) {
                        // The stats client gets the transport kind's name and the raw SDP; a
                        // transport without a kind skips this report but still renegotiates below.
                        hive.callStatsClient.renegotiate(kind.name, it.sdp)
                    }

                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            // The target follows the transport direction: SUBSCRIBER for the
                            // receive transport, PUBLISHER for the send transport.
                            val sessionDescription = media.SessionDescription(
                                if (consuming) Target.SUBSCRIBER else Target.PUBLISHER,
                                it.type.toString().lowercase(),
                                it.sdp
                            )

                            // A local offer goes to the SFU, whose answer, when it returns one, is
                            // applied with setRemoteAnswer; a null reply applies nothing. A local
                            // answer is just forwarded. Pranswer and rollback descriptions are
                            // sent nowhere.
                            if (it.type == SessionDescriptionType.Offer) {
                                hive.getSfuSocketHandler().renegotitateSessionDescription(
                                    RenegotiateRequest(
                                        transport.id!!,
                                        sessionDescription
                                    )
                                )?.let { answer ->
                                    // The SFU's answer completes the publisher's negotiation.
                                    transport.setRemoteAnswer(
                                        SessionDescription(hive.stringToSessionDescriptionType(answer.description.type)!!, answer.description.sdp)
                                    )
                                }
                            } else if (it.type == SessionDescriptionType.Answer) {
                                hive.getSfuSocketHandler().sendRenegotitateAnswer(
                                    RenegotiateReponse(
                                        sessionDescription
                                    )
                                )
                            }
                        } catch (err: Exception) {
                            DyteLogger.error("DyteHive: onNegotiate: $err")
                        }
                    }

                },
                onProduce = {
                    DyteLogger.debug("DyteHive: onProduce")
                    hive.produceSemaphore.acquire()
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            // The typed app data decides below whether a video producer is the
                            // camera or a screen share.
                            val appData = JSONData(it.appData.eraseType())
                            // Defaults that only audio producers keep: type Audio, with paused
                            // then taken from the meeting config.
                            var paused: Boolean = false
                            var type: ProducerType = ProducerType.Audio
                            when(it.kind) {
                                HiveTrackType.Audio -> {
                                    // audioPaused is the inverse of meetingConfig.enableAudio; for
                                    // example, enableAudio false makes the SFU create the mic
                                    // producer paused. A missing container or controller also
                                    // means paused.
                                    paused = hive._controllerContainer?.metaController?.audioPaused ?: true
                                }
                                HiveTrackType.Video -> {
                                    // A video producer is marked as screenshare only when its app
                                    // data says so; otherwise it is the camera and uses the video
                                    // paused flag.
                                    if(appData.type == TrackType.ShareScreen){
                                        type = ProducerType.Screenshare
                                        // screensharePaused is always false, so a screen-share
                                        // producer is always requested unpaused.
                                        paused = hive._controllerContainer?.metaController?.screensharePaused ?: true
                                    } else {
                                        type = ProducerType.CAM
                                        paused = hive._controllerContainer?.metaController?.videoPaused ?: true
                                    }
                                }
                            }

                            val createProducerReq = CreateProducerRequest(
                                Target.PUBLISHER,
                                type,
                                it.rtpParameters,
                                paused,
                                appData
                            )

                            // Completes the transport's producerId deferred with what the SFU's
                            // createProducer returns; on any error the deferred is completed
                            // exceptionally instead, so whoever awaits it gets the failure.
                            it.producerId.complete(hive.socketHandler.createProducer(createProducerReq))
                        } catch (err: Exception) {
                            DyteLogger.error("DyteHive: onproduce rcv error: $err")
                            it.producerId.completeExceptionally(err)
                        } finally {
                            // Released in finally so a failed request still frees the single
                            // permit for the next onProduce.
                            hive.produceSemaphore.release()
                        }
                    }
                },
                onConnectionStateChange = {
                    DyteLogger.debug("DyteHiveLibWebRTC: onConnectionStateChange: $it")
                    val state = transport.connectionState.toString().lowercase()
                    CoroutineScope(Dispatchers.Default).launch {
                        // Every state change is reported to the SFU together with the direction
                        // flag.
                        val data = TransportState(state, consuming)
                        hive.socketHandler.sendTransportStateChange(data)
                        if (state == "failed") {
                            // Clearing the field first lets the creator's "already connected"
                            // check pass, so a brand-new transport is built in the same direction
                            // with a fresh ICE server list, after the failed one is dropped from
                            // call stats.
                            if (consuming) hive._recvTransport = null else hive._sendTransport = null
                            hive.callStatsClient.removeTransport(
                                TransportFacade(
                                    consuming,
                                    transport = transport
                                )
                            )
                            if(consuming) {
                                hive.createWebRtcTransportRecv(null, hive._controllerContainer?.apiClient!!.getICEServers().iceServers)
                            } else {
                                hive.createWebRtcTransportProd(null, hive._controllerContainer?.apiClient!!.getICEServers().iceServers)
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Works inside the block passed to runOnMainThread; both the consumer and its participant
     * entry must exist. The SFU pause request and the local pause are each queued on serialScope,
     * SFU first, and participant events fire without waiting for either.
     */
    override fun handlePauseConsumer(id: String) {
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handlePauseConsumer::No consumer found for $id")
                return@runOnMainThread
            }
            val participant = consumersToParticipants[id]
            if (participant == null) {
                DyteLogger.warn("DyteHive::handlePauseConsumer::No participant found for consumer id $id")
                return@runOnMainThread
            }


            // Audio consumers are paused on both sides, but only video consumers produce
            // participant events.
            val isAudio = consumer.track is AudioStreamTrack

            try {
                val request = ConsumerToggleRequest(id, true)
                serialScope.launch { socketHandler.pauseConsumer(request) }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on pausing consumer $id: $e")
            }

            serialScope.launch { consumer.pause() }

            // Handle video events, we dont handle audio for now
            if (!isAudio) {
                // Only a Boolean true under "screenShare" counts as a screen share; a missing key
                // takes the camera path and fires onParticipantVideoMuted.
                if (consumer.appData?.get("screenShare") == true) {
                    // If the participant is no longer in the joined list, no screen-share-ended
                    // event fires, though the pauses are already queued.
                    val meetingParticipant = data.joined.firstOrNull { it.id == participant.id } ?: return@runOnMainThread
                    _controllerContainer.participantController.onPeerScreenSharedEnded(meetingParticipant)
                } else {
                    _controllerContainer.participantController.onParticipantVideoMuted(participant)
                }
            }
        }
    }

    /**
     * Closes and nulls both transports; the producer and consumer maps are left as they are, which
     * cleanupProducers and cleanupConsumers handle.
     */
    override suspend fun cleanupTransport() {
        _sendTransport?.let {
            DyteLogger.info("DyteHive: closing send transport")
            it.close()
        }
        _recvTransport?.let {
            DyteLogger.info("DyteHive: closing receive transport")
            it.close()
        }
        _sendTransport = null
        _recvTransport = null
    }

    /**
     * Mirror of handlePauseConsumer with resume requests; here video is detected by the track
     * being a VideoStreamTrack.
     */
    override fun handleResumeConsumer(id: String) {
        DyteLogger.info("DyteHive::handleResumeConsumer::$id")
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            val consumer = _consumers[id]
            if (consumer == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::No consumer found for $id")
                return@runOnMainThread
            }
            val participant = consumersToParticipants[id]
            if (participant == null) {
                DyteLogger.warn("DyteHive::handleResumeConsumer::No participant found for consumer id $id")
                return@runOnMainThread
            }

            val isVideo = consumer.track is VideoStreamTrack

            try {
                val request = ConsumerToggleRequest(id, false)
                serialScope.launch { socketHandler.resumeConsumer(request) }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on resuming consumer $id: $e")
            }

            serialScope.launch { consumer.resume() }

            // Handle video events, we dont handle audio for now
            if (isVideo) {
                if (consumer.appData?.get("screenShare") == true) {
                    DyteLogger.info("DyteHive::handleResumeConsumer::screenShare")
                    val meetingParticipant = data.joined.firstOrNull { it.id == participant.id } ?: return@runOnMainThread
                    // The screen-share track is set on the joined participant before
                    // onPeerScreenShareStarted fires, so listeners can read it.
                    meetingParticipant._screenShareTrack = consumer.track as VideoStreamTrack
                    _controllerContainer.participantController.onPeerScreenShareStarted(meetingParticipant)
                } else {
                    DyteLogger.info("DyteHive::handleResumeConsumer::camTrack")
                    // Camera resumes hand the consumer's video track to the participant controller
                    // along with the participant.
                    _controllerContainer.participantController.onParticipantVideoUnmuted(
                        participant, consumer.track as VideoStreamTrack)
                }
            }
        }
    }


    /**
     * Sends the SFU a close for the producer with the given offer as PUBLISHER, converts the SFU's
     * returned description back into a SessionDescription and hands it to cb. A null response,
     * missing description or unknown type throws inside the try, so cb is skipped and the error
     * only logged.
     */
    internal suspend fun handleProducerClose(
        producerType: ProducerType,
        producer: HiveProducer,
        offer: SessionDescription,
        cb: suspend (SessionDescription) -> Any?
    ) {
        val request = ProducerCloseRequest(
            producer.id,
            media.SessionDescription(
                Target.PUBLISHER, offer.type.toString().lowercase(), offer.sdp
            )
        )
        try {
            val response = socketHandler.closeProducer(request)!!
            val description = response.description
            cb(SessionDescription(stringToSessionDescriptionType(description!!.type)!!, description.sdp))
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Producer close error: $e")
        }
    }

    // Listens to the producer's events for as long as the producer lives.
    suspend fun handleProducer(
        producerType: ProducerType,
        producer: HiveProducer,
        onClosed: () -> Unit
    ) {
        // On "close" the collector settles the close with the SFU, then drops the producer.
        // Producers are keyed by producerType.toString(), the same string callers pass to
        // pause, resume and remove. After a close, those calls find nothing and only log.
        producer.observer.collect(DyteHiveProducerCollector(producer, this, producerType, onClosed))
    }

    /**
     * Refuses to produce when no send transport exists or it is closed. Every exception from
     * produce onward is logged and swallowed, so callers such as shareCam and shareMic carry on as
     * if the producer was created.
     */
    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: HiveProducerOptions,
        onClosed: () -> Unit
    ) {
        DyteLogger.info("DyteHive::createProducer::${producerType.name}")
        if (_sendTransport == null) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed");
            return;
        }

        if (_sendTransport?.closed==true) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed");
            return;
        }

        try {
            val producer = _sendTransport!!.produce(producerOptions);

            DyteLogger.info("DyteHive: got producer, " + producer.kind);

            // The collector for the producer's events is queued on serialScope and keeps running
            // there until the producer's flow ends.
            serialScope.launch {
                handleProducer(producerType, producer, onClosed)
            }

            _producers.put(producerType.toString(), producer);
            // Stats registration happens after the map entry is stored, marked as a send-transport
            // producer.
            callStatsClient.registerProducer(ProducerFacade(isSendTransport = true, producer = producer))

            // A producer whose app data has screenShare true announces self as screen sharing
            // through both the participant controller and self's listeners.
            if(producer.appData["screenShare"] ==true)
            {
                _controllerContainer.selfController.self.let {
                    _controllerContainer.participantController.onPeerScreenShareStarted(
                        it
                    )
                }
                _controllerContainer.selfController.emitEvent { it.onScreenShareStarted() };
            }

        } catch (e: Exception) {
            DyteLogger.error( "DyteHive: Create Producer Error for $producerType: $e");
        }
    }

    /**
     * Pauses only the local producer; no toggle is sent to the SFU, unlike pauseCam and pauseMic.
     * An unknown type only logs.
     */
    override suspend fun pauseProducer(type: String) {
        DyteLogger.info("DyteHive::pauseProducer::${type}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseProducer: Producer type = $type not found");
            return;
        }
        producer.pause();
        DyteLogger.info("DyteHive: ${type} producer id = ${producer.id} paused");
    }

    override suspend fun resumeProducer(type: String) {
        DyteLogger.info("DyteHive::resumeProducer::${type}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeProducer: Producer type = $type not found");
            return;
        }
        producer.resume();
        DyteLogger.info("DyteHive: ${type} producer id = ${producer.id} resumed");
    }

    /**
     * Not suspending: the track is stopped only when stopTracks is true (null counts as false),
     * and the close is queued on serialScope, so this returns before the producer is closed and
     * does not remove its map entry itself.
     */
    override fun removeProducer(type: String, stopTracks: Boolean?) {
        DyteLogger.info("DyteHive::removeProducer::${type}::stopTrack? ${stopTracks}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: Producer type = ${type} not found");
            return;
        }
        if (stopTracks == true) {
            producer.track.stop();
        }

        serialScope.launch {
            producer.close(null);
        }
    }

    /**
     * Closes each producer with a null reason, one after another; the map is not cleared here.
     */
    override suspend fun stopAllProducers() {
        DyteLogger.info("DyteHive::stopAllProducers::")

        for (entry in _producers.entries) {
            DyteLogger.info("DyteHive: StopAllProducers: Closing producer type = ${entry.key}");
            entry.value.close(null)
        }
    }

    /**
     * A non-null camera track replaces the camera producer with a new one; a non-null screen track
     * likewise restarts screen sharing with video only, as shareScreen gets a null audio track.
     */
    override suspend fun resetVideoProducers(
        videoTrack: MediaStreamTrack?,
        screenShareTrack: MediaStreamTrack?
    ) {
        DyteLogger.info("DyteHive::resetVideoProducers::")

        if (videoTrack !==null) {
            removeProducer(ProducerType.CAM.toString(), false)
            // Closed here as well, so shareCam builds a new producer instead of reusing this one.
            _producers[ProducerType.CAM.toString()]?.close(null)
            shareCam(videoTrack)
        }

        if (screenShareTrack===null)
            return;

        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
        shareScreen(screenShareTrack, null)
    }

    /**
     * Pauses the camera producer locally, then tells the SFU it is paused. There is no
     * already-paused check, so repeated calls send the toggle again.
     */
    override suspend fun pauseCam() {
        DyteLogger.info("DyteHive::pauseCam::")
        var producer = producers[ProducerType.CAM.toString()]

        if (producer==null) {
            DyteLogger.info("DyteHive: PauseCam: could not find cam producer");
            return
        }

        producer.pause()

        val request =  ProducerToggleRequest(producer.id, paused = true)
        socketHandler.toggleProducer(request)
    }

    /**
     * Resumes locally, then sends the SFU an unpaused toggle; it runs even when the producer was
     * not paused.
     */
    override suspend fun resumeCam() {
        DyteLogger.info("DyteHive::resumeCam::")

        val producer = producers[ProducerType.CAM.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeCam: could not find cam producer")
            return
        }

        producer.resume()
        socketHandler.toggleProducer(
            ProducerToggleRequest(
                producer.id,
                false
            )
        )
    }

    /**
     * Returns early when the mic producer is already paused, so no duplicate toggle reaches the
     * SFU.
     */
    override suspend fun pauseMic() {
        DyteLogger.info("DyteHive::pauseMic::")

        val producer = producers[ProducerType.MIC.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseMic: could not find mic producer")
            return
        }
        if (producer.paused) {
            DyteLogger.info("DyteHive: PauseMic: mic producer already paused")
            return
        }

        producer.pause()
        socketHandler.toggleProducer(
            ProducerToggleRequest(
                producer.id,
                true
            )
        )
    }

    /**
     * Returns early when the mic is not paused; shareMic relies on this when it reuses an open
     * producer.
     */
    override suspend fun resumeMic() {
        DyteLogger.info("DyteHive: ResumeMic")
        val producer = producers[ProducerType.MIC.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeMic: could not find mic producer")
            return
        }
        if (!producer.paused) {
            DyteLogger.info("DyteHive: ResumeMic: mic producer already resumed")
            return
        }

        producer.resume()

        socketHandler.toggleProducer(
            ProducerToggleRequest(
                producer.id,
                false
            )
        )
    }

    /**
     * Passes null for stopTracks, so the camera track keeps running and can be published again
     * later.
     */
    override fun disableCam() {
        DyteLogger.info("DyteHive::disableCam::")

        removeProducer(ProducerType.CAM.toString(), null)
    }

    override fun disableMic() {
        DyteLogger.info("DyteHive::disableMic::")

        removeProducer(ProducerType.MIC.toString(), null)
    }

    /**
     * Removes both screen-share producers; any that does not exist only logs.
     */
    override fun disableScreenShare() {
        DyteLogger.info("DyteHive::disableScreenShare::")

        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
        removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)
    }

    /**
     * Swaps the track on an existing producer in place, with no SFU request here; an unknown type
     * only logs.
     */
    override suspend fun replaceTrack(type: String, track: MediaStreamTrack) {
        DyteLogger.info("DyteHive::replaceTrack::$track")
        val producer = _producers[type]

        if (producer == null) {
            DyteLogger.info("DyteHive: ReplaceTrack: Producer type = $type not found")
            return
        }
        producer.replaceTrack(track)
        DyteLogger.info("DyteHive: Track replaced with id = ${track.id} on producer ${type}")
    }

    /**
     * Collects the consumer's events on serialScope for as long as its flow runs; only "close" is
     * acted on and every other event is ignored.
     */
    private fun handleConsumer(consumer: HiveConsumer){

        DyteLogger.info("DyteHive::handleConsumer::${consumer.kind.name}")
        consumer.observer.onEach {
            when (it.eventName) {
                "close" -> {
                    handleCloseConsumer(consumer.id)
                }
            }
        }.launchIn(serialScope)
    }

    /**
     * A consumer without a participant entry returns before the removals at the end, so it stays
     * in _consumers.
     */
    private fun handleCloseConsumer(consumerId: String) {
        val consumer = _consumers[consumerId]
        if (consumer == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No consumer found for $consumerId")
            return
        }
        val appData = consumer.appData
        val participant = consumersToParticipants[consumerId]

        if (participant == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No participant found for consumer id $consumerId")
            return
        }

        // Screen-share audio consumers fire no event; screen-share video clears the participant's
        // screen track and fires onPeerScreenSharedEnded, using the container's joined list
        // instead of data.
        if (appData?.get("screenShare") == true) {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                val joinedParticipant = _controllerContainer.participants.joined.find { it.id == participant.id }
                    ?: return
                joinedParticipant._screenShareTrack = null
                _controllerContainer.participantController.onPeerScreenSharedEnded(joinedParticipant)
            }
        } else {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                _controllerContainer.participantController.onParticipantVideoMuted(participant)
            } else {
                // Non-screen-share audio consumers report the peer as muted when they close.
                _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(participant.id))
            }
        }
        // Both maps drop the consumer only after the events above have fired.
        _consumers.remove(consumer.id)
        consumersToParticipants.remove(consumerId)
    }

    /**
     * A null consumer is ignored. Stats registration is queued on serialScope, while the close
     * listener and map entries are set at once. Consumers get here whether or not a participant
     * matched.
     */
    private fun initConsumer(consumer: HiveConsumer?) {
        if (consumer == null) return
        DyteLogger.info("DyteHive::initConsumer::${consumer.kind.name}")

        serialScope.launch {
            callStatsClient.registerConsumer(ConsumerFacade(true, consumerWrapper = consumer))
        }

        handleConsumer(consumer)
        _consumers[consumer.id] = consumer
        producerIdToConsumerIdMap[consumer.producerId] = consumer.id
    }

    // Creates the consumers for a remote peer, attaches their tracks to the joined
    // participants, and retries the consumer creations that failed.
    override suspend fun consumePeer(producingPeerId: String) {
        DyteLogger.info("DyteHive::consumePeer::$producingPeerId")
        // Throws Error, which is not an Exception, so a caller's catch (Exception) does not stop
        // it.
        if (_recvTransport == null || _recvTransport!!.closed) {
            throw Error("Receiving transport not connected")
        }
        val deferredConsumers = mutableListOf<CompletableDeferred<HiveConsumer>>()
        try {
            // If the transport call itself throws, the list stays empty and only the retry step
            // below runs, with nothing to retry.
            deferredConsumers.addAll(_recvTransport!!.consumePeer(producingPeerId, emptyMap()))
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on consuming peer", e)
        }

        val retryableTasks = mutableListOf<HiveConsumerCreationTaskException>()
        for (deferred in deferredConsumers) {
            try {
                // Deferreds are awaited one by one in list order, so one slow consumer holds up
                // the rest.
                val consumer = deferred.await()
                val participant = data.joined.find { participant -> participant.id == consumer.peerId }

                participant?.apply {
                    // Only a Boolean value counts; a missing key or a value of another type means
                    // not a screen share.
                    val isScreenShare = consumer.appData?.get("screenShare") as? Boolean ?: false
                    when (consumer.track.kind) {
                        MediaStreamTrackKind.Video -> {
                            if (isScreenShare) {
                                this@DyteHive.data.joined.find { participant -> participant.id == this.id }
                                    ?.let { dyteParticipant ->
                                        dyteParticipant._screenShareTrack =
                                            consumer.track as VideoStreamTrack
                                        _controllerContainer.participantController.onPeerScreenShareStarted(
                                            dyteParticipant
                                        )
                                    }
                            } else {
                                // The participant's video state follows the consumer's paused
                                // flag: a paused consumer gives onPeerVideoMuted, an active one
                                // onPeerVideoUnmuted.
                                _videoEnabled = !consumer.paused
                                _videoTrack = consumer.track as VideoStreamTrack
                                if (_videoEnabled) {
                                    _controllerContainer.participantController.onPeerVideoUnmuted(
                                        WebSocketConsumerResumedModel(
                                            id
                                        )
                                    )
                                } else {
                                    _controllerContainer.participantController.onPeerVideoMuted(
                                        WebSocketConsumerClosedModel(
                                            id
                                        )
                                    )
                                }
                            }
                        }
                        else -> {
                            // Screen-share audio consumers change no participant state and fire no
                            // event; they only get the mapping below.
                            if (!isScreenShare) {
                                _audioEnabled = !consumer.paused
                                if (_audioEnabled) {
                                    _controllerContainer.participantController.onPeerAudioUnmuted(
                                        WebSocketPeerMuteModel(
                                            id
                                        )
                                    )
                                } else {
                                    _controllerContainer.participantController.onPeerAudioMuted(
                                        WebSocketPeerMuteModel(
                                            id
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // The participant mapping is recorded only when the peer was found in the
                    // joined list.
                    consumersToParticipants[consumer.id] = this
                }
                initConsumer(consumer)
            } catch (e: Exception) {
                // Creation-task failures are kept for one more try; any other error drops that
                // consumer after logging.
                when (e) {
                    is HiveConsumerCreationTaskException -> {
                        retryableTasks.add(e)
                    }
                    else -> {
                        DyteLogger.error("DyteHive: Unknown error on consume peer: $e")
                    }
                }
            }
        }

        // Retrying only once here
        val finalDeferredConsumers = _recvTransport!!.retryFailedConsumerCreationTasks(retryableTasks)
        for (deferred in finalDeferredConsumers) {
            try {
                val consumer = deferred.await()
                initConsumer(consumer)
            } catch (e: Exception) {
                when (e) {
                    is HiveConsumerCreationTaskException -> {
                        DyteLogger.error("DyteHive: Consumer creation failed second time")
                    }
                    else -> {
                        DyteLogger.error("DyteHive: Unknown error on consume peer: $e")
                    }
                }
            }
        }
    }

    /**
     * Returns silently when there is no open receive transport. Unlike consumePeer, the paused and
     * screenShare flags come from the options rather than the created consumer, and a null paused
     * counts as not paused.
     */
    override suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions) {
        if (_recvTransport == null || _recvTransport!!.closed) return

        DyteLogger.info("DyteHive::handleNewConsumer::")

        try {
            val consumer = _recvTransport!!.consume(hiveConsumerOptions).await()
            val p = data.joined.firstOrNull { it.id == consumer.peerId }
            p?.let {
                if (consumer.track.kind == MediaStreamTrackKind.Video) {
                    if (hiveConsumerOptions.appData?.get("screenShare") == true) {
                        data.joined.firstOrNull { c -> c.id == p.id }?.let {
                            it._screenShareTrack = consumer.track as VideoStreamTrack
                            _controllerContainer.participantController.onPeerScreenShareStarted(it)
                        }
                    } else {
                        p._videoEnabled = !(hiveConsumerOptions.paused ?: false)
                        p._videoTrack = consumer.track as VideoStreamTrack

                        if (p._videoEnabled) {
                            _controllerContainer.participantController.onPeerVideoUnmuted(WebSocketConsumerResumedModel(p.id))
                        } else {
                            _controllerContainer.participantController.onPeerVideoMuted(WebSocketConsumerClosedModel(p.id))
                        }
                    }
                } else {
                    if (hiveConsumerOptions.appData?.get("screenShare") == true) {
                        // do nothing here right now
                    } else {
                        p._audioEnabled = !(hiveConsumerOptions.paused ?: false)
                        if (p._audioEnabled) {
                            _controllerContainer.participantController.onPeerAudioUnmuted(WebSocketPeerMuteModel(p.id))
                        } else {
                            _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(p.id))
                        }
                    }
                }

                consumersToParticipants[consumer.id] = p
            }

            initConsumer(consumer)
        } catch (e: Exception) {
            when (e) {
                is HiveConsumerCreationTaskException -> {
                    // A single creation-task failure gets one retry; a second failure or any other
                    // error is only logged.
                    val failedTasks = listOf(e)

                    // Retry once, if fails, stop
                    val retryTasks = _recvTransport!!.retryFailedConsumerCreationTasks(failedTasks)
                    val retryTask = retryTasks.first()
                    try {
                        val consumer = retryTask.await()
                        initConsumer(consumer)
                    } catch (e: Exception) {
                        if (e is HiveConsumerCreationTaskException) {
                            DyteLogger.error("DyteHive: Failed to complete consumer creation task again")
                        } else {
                            DyteLogger.error("DyteHive: Unknown error on creating consumer: $e")
                        }
                    }
                }
                else -> DyteLogger.error("DyteHive: Unknown error on creating consumer: $e")
            }
        }
    }

    /**
     * Closes one consumer by wrapping its id in a list for closeConsumers.
     */
    override suspend fun closeConsumer(consumerId: String, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumer::$consumerId")
        closeConsumers(listOf(consumerId), force)
    }

    /**
     * Unknown ids are filtered out and logged; for example, ids [a, b] with only a known send one
     * SFU request for [a], and an empty result returns at once.
     */
    override suspend fun closeConsumers(
        consumerIds: List<String>,
        force: Boolean?,
    ) {
        DyteLogger.info("DyteHive::closeConsumers::")

        val filteredConsumerIds =
            consumerIds.filter {
                if (_consumers[it] == null) {
                    DyteLogger.info("DyteHive: CloseConsumer: Consumer Id = $it not found")
                    return@filter false
                }
                return@filter true
            }

        val mutex = Mutex()
        try {
            if (filteredConsumerIds.isEmpty()) return
            mutex.withLock {
                // hit the SFU to close all the consumers one time
                socketHandler.closeConsumer(ConsumerCloseRequest(filteredConsumerIds))
            }
        } catch (e: Exception) {
            DyteLogger.info("DyteHive: Error on Closing Consumer: $e")
            // If the SFU request fails, the consumers stay open unless force is true, in which
            // case they are closed locally anyway.
            if (force != true) {
                return
            }
        }

        // once closed, update our consumer-producer map
        for (c in filteredConsumerIds) {
            val consumer = consumers[c]
            val producerId = consumer?.producerId
            // The producer link is removed before the consumer is closed with the reason "Manually
            // closed".
            producerIdToConsumerIdMap.remove(producerId)
            consumer?.close(closeReason = "Manually closed")
        }
    }

    /**
     * A null peerId selects every consumer, otherwise only that peer's; either way the close is
     * forced, so local consumers close even if the SFU request fails.
     */
    override suspend fun cleanupConsumers(peerId: String?) {
        DyteLogger.info("DyteHive::cleanupConsumers::$peerId")
        val consumerIds = arrayListOf<String>()
        _consumers.values.forEach {
            if (peerId != null) {
                if (it.peerId == peerId) {
                    consumerIds.add(it.id)
                }
            } else {
                consumerIds.add(it.id)
            }
        }

        closeConsumers(consumerIds, true)
    }

    override suspend fun cleanupConsumers() {
        DyteLogger.info("DyteHive::cleanupConsumers::")
        // Iterates over a copy of the values, then clears all three consumer maps directly, so no
        // SFU request is sent and already closed consumers are skipped.
        val consumersCopy = ArrayList(_consumers.values)
        consumersCopy.forEach {
            if (!it.closed) {
                it.close("disconnection cleanup")
            }
        }
        _consumers.clear()
        consumersToParticipants.clear()
        producerIdToConsumerIdMap.clear()
        DyteLogger.info("DyteHive::cleanupConsumers")
    }

    /**
     * Screen-share producers are stopped through stopShareScreen, which also clears self's screen
     * track and fires ended events; other producers close with the given reason or "disconnection
     * cleanup". The map is cleared afterwards whatever happened.
     */
    override suspend fun cleanupProducers(reason: String?) {
        DyteLogger.info("DyteHive::cleanupProducers::")
        val producersCopy = ArrayList(_producers.values)
        producersCopy.forEach {
            if (!it.closed) {
                if (it.appData["screenShare"] == true) {
                    stopShareScreen(reason ?: "disconnection cleanup")
                } else if (reason != null) {
                    it.close(reason)
                } else {
                    it.close("disconnection cleanup")
                }
            }
        }
        _producers.clear()
        DyteLogger.info("DyteHive::cleanupProducers")
    }

    /**
     * Creates fresh local tracks but touches neither producers nor self's state; callers must
     * republish or replace tracks themselves.
     */
    override suspend fun refreshTracks() {
        DyteLogger.info("DyteHive::refreshTracks::")
        localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    /**
     * Returns early for a null track or a meeting type that cannot produce video. An open camera
     * producer is reused by swapping its track and resuming it; a closed one has its close queued,
     * and the new producer's entry then takes its map key.
     */
    override suspend fun shareCam(videoTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive::shareCam::")
        if (videoTrack == null) {
            return
        }
        val supportsVideo =
            DyteUtils.getSupportsVideoProduction(_controllerContainer.metaController.meetingType)
        if (!supportsVideo) {
            return
        }
        // Reuse the camera producer while it is still open
        if (producers.containsKey(ProducerType.CAM.toString())) {
            val producer = producers[ProducerType.CAM.toString()]!!
            if (!producer.closed) {
                producer.replaceTrack(videoTrack)
                resumeCam()
                return
            } else {
                removeProducer(ProducerType.CAM.toString(), null)
            }
        }
        // A single encoding layer at full resolution (scaleResolutionDownBy 1.0), sent with VP8
        // and screenShare false in app data.
        val encodings = listOf(
            CommonRtpEncodingParameters().also {
                it.active = true
                it.scaleResolutionDownBy = 1.0
            }
        )
        val codec = HiveCodecOptions("VP8", null)
        val appData = mapOf("screenShare" to false)
        val options = _controllerContainer.platformUtilsProvider.mediaUtils.videoStream!!.let {
            HiveProducerOptions(
                videoTrack,
                it,
                encodings,
                codec,
                false,
                null,
                null,
                appData
            )
        }
        // Closing callback for the camera producer; removeProducer with stopTracks false leaves
        // the track running.
        val onDisconnect = {
            runBlocking {
                removeProducer(ProducerType.CAM.toString(), false)
            }
        }

        createProducer(
            ProducerType.CAM,
            options,
            onDisconnect
        )
        // Self is marked video enabled with localVideoTrack, not the videoTrack argument, and this
        // runs even when createProducer logged a failure.
        val self = _controllerContainer.selfController.self
        self._videoEnabled = true
        self._videoTrack = localVideoTrack
        _controllerContainer.selfController.emitEvent { it.onVideoUpdate(true) }
    }

    /**
     * Publishes the screen's video first and, only if an audio track is given, a second
     * screen-share audio producer; unlike shareCam there is no meeting-type check and no reuse of
     * an existing producer.
     */
    override suspend fun shareScreen(
        videoTrack: MediaStreamTrack?,
        audioTrack: MediaStreamTrack?,
    ) {
        DyteLogger.info("DyteHive: shareScreen")
        if (videoTrack == null) {
            return
        }
        val appData = mapOf(
            "screenShare" to true
        )
        val options = _controllerContainer.platformUtilsProvider.mediaUtils.videoStream!!.let {
            HiveProducerOptions(
                videoTrack,
                it,
                null,
                HiveCodecOptions("VP8", null),
                false,
                null,
                null,
                appData
            )
        }
        val videoOnDisconnect = {
            runBlocking {
                removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
            }
        }
        createProducer(
            ProducerType.SCREENSHARE_VIDEO,
            options,
            videoOnDisconnect
        )
        if (audioTrack == null) {
            return
        }
        // Screen-share audio gets one encoding with bitratePriority 4.0 and opus; its closing
        // callback does nothing.
        val encodings = listOf(
            CommonRtpEncodingParameters().also {
                it.bitratePriority = 4.0
            }
        )
        val codec = HiveCodecOptions("opus", null)
        val audioAppData = mapOf(
            "screenShare" to true
        )
        val audioOptions = _controllerContainer.platformUtilsProvider.mediaUtils.audioStream!!.let {
            HiveProducerOptions(
                audioTrack,
                it,
                encodings,
                codec,
                false,
                null,
                null,
                audioAppData
            )
        }
        val audioOnDisconnect = {}
        createProducer(
            ProducerType.SCREENSHARE_AUDIO,
            audioOptions,
            audioOnDisconnect
        )
    }

    /**
     * Same guards and reuse rules as shareCam, but for the mic with opus, no encodings and no app
     * data; self's audio state is not touched here.
     */
    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive: shareMic")
        if (audioTrack == null) {
            return
        }
        val supportsAudio =
            DyteUtils.getSupportsAudioProduction(_controllerContainer.metaController.meetingType)
        if (!supportsAudio) {
            return
        }
        // Reuse the mic producer while it is still open
        if (producers.containsKey(ProducerType.MIC.toString())) {
            DyteLogger.info("DyteHive: Mic producer already exists")
            val producer = producers[ProducerType.MIC.toString()]!!
            if (!producer.closed) {
                producer.replaceTrack(audioTrack)
                resumeMic()
                return
            } else {
                removeProducer(ProducerType.MIC.toString(), false)
            }
        }
        val codec = HiveCodecOptions("opus", null)
        val options = _controllerContainer.platformUtilsProvider.mediaUtils.audioStream!!.let {
            HiveProducerOptions(
                audioTrack,
                it,
                null,
                codec,
                false,
                null,
                null,
                null
            )
        }
        val onDisconnect = {
            runBlocking {
                removeProducer(ProducerType.MIC.toString(), false)
            }
        }
        DyteLogger.info("DyteHive: creating mic producer")
        createProducer(
            ProducerType.MIC,
            options,
            onDisconnect
        )

        DyteLogger.info("DyteHive: Successfully created mic producer")
    }

    override fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?> {
        return Pair(localAudioTrack, localVideoTrack)
    }

    /**
     * Self's audio is always marked disabled and announced; the mic producer is paused and stats
     * told only after joining. Before joining the local track stays enabled. Returns false only
     * when something throws.
     */
    override suspend fun muteSelfAudio(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive::muteSelfAudio::")
        try {
            // The mic producer only exists once the room is joined
            if (_controllerContainer.selfController._roomJoined) {
                pauseMic()
                callStatsClient.sendAudioToggleEvent(false)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Room not joined, not pausing mic producer")
            }
            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(false) }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on muting self audio", exception)
            return false
        }
        return true
    }

    /**
     * Ensures an enabled local mic track, then either queues shareMic on serialScope, which
     * returns before the producer exists, or resumes the existing one. Self is marked audio
     * enabled even when publishing is not allowed.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive: unmuteSelfAudio")
        try {
            if (localAudioTrack == null) {
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            }

            localAudioTrack!!.setEnabled(true)

            if (canPublishAudio()) {
                if (!_producers.containsKey(ProducerType.MIC.toString())) {
                    serialScope.launch { shareMic(localAudioTrack) }
                } else {
                    resumeMic()
                }
                callStatsClient.sendAudioToggleEvent(true)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Not allowed to publish, skipping mic producer create/resume")
            }

            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(true) }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on unmuting self audio", exception)
            return false
        }
        return true
    }

    /**
     * Before joining, the local video track is disabled instead, so preview stops; after joining
     * the camera producer is paused with the SFU.
     */
    override suspend fun muteSelfVideo(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive::muteSelfVideo::")
        try {
            // The cam producer only exists once the room is joined
            if (_controllerContainer.selfController._roomJoined) {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Room not joined, not pausing cam producer")
                localVideoTrack?.setEnabled(false)
            }
            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.selfController.emitEvent { it.onVideoUpdate(false) }
            _controllerContainer.participantController.onVideoUpdate(_controllerContainer.selfController.self)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on muting self video", exception)
            return false
        }
        return true
    }

    /**
     * Creates a local video track if needed and, when allowed to publish, queues shareCam or
     * resumes the camera producer; self always gets localVideoTrack and video enabled.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive: unmuteSelfVideo")
        try {
            if (localVideoTrack == null) {
                localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
            }

            if (canPublishVideo()) {
                if (!_producers.containsKey(ProducerType.CAM.toString())) {
                    serialScope.launch { shareCam(localVideoTrack) }
                } else {
                    resumeCam()
                }
                callStatsClient.sendVideoToggleEvent(true)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Not allowed to publish, skipping cam producer create/resume")
            }

            _controllerContainer.selfController.self._videoEnabled = true
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.emitEvent { it.onVideoUpdate(true) }
            _controllerContainer.participantController.onVideoUpdate(_controllerContainer.selfController.self)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on unmuting self video", exception)
            return false
        }
        return true
    }

    /**
     * Runs in serialScope's context while holding the screen-share semaphore, which finally
     * releases on every path. Returns false when self has no screen track; otherwise it clears
     * that track, closes the video screen-share producer with the reason, cleans up platform
     * capture and fires ended events.
     */
    override suspend fun stopShareScreen(reason: String): Boolean =
        withContext(serialScope.coroutineContext) {
            semaphore.acquire()
            try {
                val screenShareTrack = _controllerContainer.selfController.self._screenShareTrack
                if (screenShareTrack == null) {
                    return@withContext false
                } else {
                    _controllerContainer.selfController.self._screenShareTrack = null
                    _producers[ProducerType.SCREENSHARE_VIDEO.toString()]?.close(reason)
                    _controllerContainer.platformUtilsProvider.mediaUtils.cleanupScreenshare()

                    _controllerContainer.participantController.onPeerScreenSharedEnded(_controllerContainer.selfController.self)
                    _controllerContainer.selfController.emitEvent { it.onScreenShareStopped() }
                    return@withContext true
                }
            } finally {
                semaphore.release()
            }
        }

    /**
     * Holds the same semaphore as stopShareScreen, so a start and a stop never overlap. An open
     * screen producer means nothing to do, while a closed one has its close queued before a new
     * stream is requested.
     */
    override suspend fun startShareScreen() {
        withContext(serialScope.coroutineContext) {
            semaphore.acquire()
            try {
                if (producers.containsKey(ProducerType.SCREENSHARE_VIDEO.toString())) {
                    DyteLogger.info("DyteHive: Screenshare producer already exists")

                    // The key was just found, so the !! only guards the closed flag of an existing
                    // entry.
                    if (!producers[ProducerType.SCREENSHARE_VIDEO.toString()]?.closed!!) {
                        DyteLogger.info("DyteHive: Screenshare producer already exists and is not closed")
                        return@withContext
                    } else {
                        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
                    }
                }
                // screenshareInitInProgress stays true while the platform is asked for a screen
                // stream and the producer is built; both the null-stream exit and the normal end
                // set it back to false.
                _controllerContainer.selfController.screenshareInitInProgress = true

                val stream =
                    _controllerContainer.platformUtilsProvider.mediaUtils.getScreenShareStream(_controllerContainer.selfController)
                if (stream == null) {
                    _controllerContainer.selfController.screenshareInitInProgress = false
                    _controllerContainer.selfController.emitEvent { it.onScreenShareStartFailed() }
                    return@withContext
                }
                val (track, audioTrack) = stream
                // The screen track is set on self before the producer exists, which
                // stopShareScreen checks to decide whether there is anything to stop.
                _controllerContainer.selfController.self._screenShareTrack = track

                val inputHiveProducerOptions = HiveProducerOptions(
                    track,
                    audioTrack,
                    null,
                    HiveCodecOptions(
                        codec = "VP8", graph = null
                    ),
                    false,
                    null,
                    null,
                    mapOf("screenShare" to true)
                )

                val onDisconnect: () -> Unit = {
                    DyteLogger.info("DyteHive: screen producer disconnected")
                }

                DyteLogger.info("DyteHive: creating screen producer")
                createProducer(
                    ProducerType.SCREENSHARE_VIDEO, inputHiveProducerOptions, onDisconnect
                )
                _controllerContainer.selfController.screenshareInitInProgress = false
                DyteLogger.info("DyteHive: Successfully created screen producer")
            } finally {
                semaphore.release()
            }
        }
    }

    /**
     * Mutes self first, while transports are still open, so producers are paused with the SFU;
     * then transports close and stats stop. The leave request is sent only after joining, and a
     * response without closed true is logged as a warning.
     */
    override suspend fun leaveCall() {
        DyteLogger.info("DyteHive::leaveCall::")
        muteSelfAudio()
        muteSelfVideo()
        cleanupTransport()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()
        if (!_controllerContainer.selfController._roomJoined) {
            DyteLogger.info("DyteHive::leaveCall::Room not joined, not sending PeerLeaveRequest")
        } else {
            val request = PeerLeaveRequest(switchTo = false)
            try {
                val peerLeaveResponse: PeerLeaveResponse? = socketHandler.leaveRoom(data = request)
                if (peerLeaveResponse?.closed != true) {
                    DyteLogger.warn("DyteHive: Weird state on peer closed, should not happen")
                }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on sending leave room request: $e")
            }
        }
    }

    /**
     * Only switches when a local video track exists and is enabled; after muteSelfVideo before
     * joining, the track is disabled, so the call is ignored.
     */
    override fun switchCamera(deviceId: String?) {
        if ((localVideoTrack)?.enabled == true) {
            _controllerContainer.platformUtilsProvider.mediaUtils.switchCamera(deviceId)
        }
    }

    /** Publishes the camera and microphone that self has on, once self may publish them. */
    override suspend fun produceMedia() {
        val self = _controllerContainer.selfController.self
        // Camera is shared before mic, each waiting for the other to finish; a null local track
        // makes shareCam or shareMic return at once.
        if (self.videoEnabled && canPublishVideo()) shareCam(localVideoTrack)
        if (self.audioEnabled && canPublishAudio()) shareMic(localAudioTrack)
    }

    /**
     * Before joining nothing may be published. In a WEBINAR, being on stage allows publishing
     * regardless of permissions; otherwise the media permission decides. For example, a webinar
     * attendee off stage with canPublishAudio false gets false.
     */
    private fun canPublishAudio(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }

        // On Stage permissions
        return if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            true
        } else {
            _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
        }
    }

    /**
     * Same rule as canPublishAudio, applied to the video permission.
     */
    private fun canPublishVideo(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }
        // On Stage permissions
        return if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            true
        } else {
            _controllerContainer.selfController.selfParticipant.permissions.media.canPublishVideo
        }
    }

    internal fun sendMessageOverDC(message: DCMessage, channel: DataChannel) {
        val rawMessage = Json.encodeToString(DCMessage.serializer(), message)
        // The limit compares the JSON string's encoded byte size. A
        // message of exactly the limit is still sent whole.
        if (rawMessage.toByteArray().size > DataChannelConstants.SUGGESTED_MESSAGE_LIMIT) {
            // Each chunk leaves 200 bytes for the DCMessageChunked envelope, so chunks hold
            // at most 16348 - 200 = 16148 bytes.
            val truncated =
                DataChannelConstants.SUGGESTED_MESSAGE_LIMIT - DataChannelConstants.SUGGESTED_MESSAGE_METADATA_SIZE

            // For example, a 40000-byte ASCII message splits into 16148, 16148 and 7704 bytes,
            // giving three parts.
            val splitRawMessages = chunkByUtf8Bytes(rawMessage, truncated)

            val totalParts = splitRawMessages.size
            // One random message id is shared by all chunks, with the part count and a zero-based
            // index, so the receiver can reassemble them in order.
            val messageId = UUIDUtils.random
            splitRawMessages.forEachIndexed { index, splitMessage ->
                val chunkedMessage = DCMessageChunked(
                    messageId = messageId,
                    parts = totalParts,
                    index = index,
                    chunk = splitMessage,
                )
                // Send each chunk over the data channel
                channel.send(Json.encodeToString(DCMessageChunked.serializer(), chunkedMessage).toByteArray())
            }
            // Returns so the oversized message is not also sent whole below.
            return
        }

        // If the message is within the limit, send it directly
        channel.send(rawMessage.toByteArray())
    }

    /**
     * Splits text into pieces of at most maxBytes UTF-8 bytes without breaking a surrogate pair,
     * counting 1, 2 or 3 bytes per char by code and 4 per pair. For example, maxBytes 5 and "abé€"
     * give 1+1+2 = 4, then 3 more would make 7, so the result is "abé" and "€". Empty text gives
     * an empty list.
     */
    private fun chunkByUtf8Bytes(text: String, maxBytes: Int): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        var bytes = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val pair = c.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()
            val size = when {
                pair -> 4
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                else -> 3
            }
            // The i > start check keeps each piece non-empty, so a single character larger than
            // maxBytes still becomes its own piece instead of looping.
            if (bytes + size > maxBytes && i > start) {
                chunks.add(text.substring(start, i))
                start = i
                bytes = 0
            }
            bytes += size
            i += if (pair) 2 else 1
        }
        // Adds whatever remains after the last split as the final piece.
        if (start < text.length) chunks.add(text.substring(start))
        return chunks
    }
}

/**
 * Payload of sendTransportStateChange: the lowercased connection state and whether it is the
 * receive transport.
 */
@Serializable
data class TransportState(val state:String, val consuming: Boolean)

internal object DataChannelConstants {
    /* data channel internals */
    const val SUGGESTED_MESSAGE_LIMIT = 16348
    const val SUGGESTED_MESSAGE_METADATA_SIZE = 200
}

// Whether self's audio, video and screen share start paused when their producers are made.
private val IMetaController.audioPaused: Boolean get() = !meetingConfig.enableAudio
/**
 * True when meetingConfig.enableVideo is false; onProduce reads it for camera producers.
 */
private val IMetaController.videoPaused: Boolean get() = !meetingConfig.enableVideo
/**
 * Constant false, so screen-share producers are never created paused.
 */
private val IMetaController.screensharePaused: Boolean get() = false
