package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.Serializable
import media.RenegotiateRequest
import media.Target

class DyteHive(
    private val data: DyteRoomParticipants,
    controllerContainer: IControllerContainer,
    private val socketHandler: HiveSFUSocketHandler,
    private val callStatsClient: CallStats
) : IDyteHive {
    /**
     * Single-threaded scope handed to HiveDevice, so device work it schedules runs one task at a
     * time, in order.
     */
    private val serialScope =
        CoroutineScope(newSingleThreadContext("DyteHive"))
    private val defScope =
        CoroutineScope(Dispatchers.Default)

    private var _device: HiveDevice? = null
    private var _recvTransport: HiveTransport? = null
    private var _sendTransport: HiveTransport? = null
    private val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    override val producerIdToConsumerIdMap = mutableMapOf<String, String>()
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant?>()
    private var _controllerContainer: IControllerContainer
    private val observer = MutableSharedFlow<HiveEmitData>()
    private val producerCloseMutex = Mutex()
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null

    /**
     * One permit; onProduce acquires it before launching each producer request.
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

    override val consumers: Map<String, HiveConsumer>
        get() = _consumers
    private val producers: Map<String, HiveProducer>
        get() = _producers


    override fun init() {
        val hiveLogger: IMediaClientLogger = HiveLogger()

        // Platform must be set on media utils before the device is created below.
        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(_controllerContainer.platformUtilsProvider.platformUtils.osName)

        _device = HiveDevice(HiveDeviceOptions(), serialScope, hiveLogger)
        startCallStats()

        var enableVideo = _controllerContainer.metaController.meetingConfig.enableVideo
        var enableAudio = _controllerContainer.metaController.meetingConfig.enableAudio

        when {
            // Video needs camera permission, publish rights, video enabled in config, and a
            // meeting that is not an audio room.
            _controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) && _controllerContainer.selfController.canPublishVideo() && enableVideo && _controllerContainer.metaController.meetingType != DyteMeetingType.AUDIO_ROOM -> {
                DyteLogger.info("DyteHive: init: creating video track")
                // The video track is also handed to self; the audio track below is only kept
                // locally.
                localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
                _controllerContainer.selfController.self._videoTrack = localVideoTrack
                _controllerContainer.selfController.self._videoEnabled = true
            }
            else -> {
                DyteLogger.info("DyteHive: init with no camera")
            }
        }

        when {
            // Audio has the same checks as video except the room type.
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

    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(_controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000)
    }

    /**
     * Matching ignores case; any unknown type yields null.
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

    override suspend fun setupTransports(iceServers: List<IceServerData>?): Unit {
        var iceServers_ = iceServers
        // A null list means fetch ICE servers from the API; the send transport is built before the
        // receive one.
        if (iceServers == null) iceServers_ = _controllerContainer.apiClient.getICEServers().iceServers
        createWebRtcTransportProd(null, iceServers_!!)
        createWebRtcTransportRecv(null, iceServers_)
    }

    /**
     * Applies the remote offer, then sends the local answer to the SFU tagged as subscriber, keyed
     * by this transport's id.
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

    private suspend fun handleTransport(transport: HiveTransport, consuming: Boolean) {
        // launchIn returns at once; events are collected on the default scope for the transport's
        // lifetime.
        transport.observer.onEach(observeTransport(consuming, this, transport)).launchIn(defScope)
    }

    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>): Unit {
        // Already-connected transports are kept, so repeated calls are no-ops until the transport
        // is cleared or disconnects.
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
            // Assigned only after init, connect and stats registration succeed; if any step
            // throws, the field keeps its previous value.
            _recvTransport = transport
            // Mappings refer to consumers of the previous receive transport, so they are reset
            // with the new one.
            producerIdToConsumerIdMap.clear()
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on creating recv transport: $err")
        }

        DyteLogger.debug("DyteHive: Recv Transport created with ID = ${_recvTransport?.id}")
    }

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
            // Producers belonged to the previous send transport, so the map is reset once the new
            // one is registered.
            _producers.clear()
        } catch (err: Exception) {
            DyteLogger.error("DyteHive: Error on creating send transport: $err")
        }
    }

    private fun observeTransport(
        consuming: Boolean,
        hive: DyteHive,
        transport: HiveTransport
    ): suspend (HiveTransportEmitData) -> Unit {
        // Each event's network work is launched in its own coroutine, so work from successive
        // events is not ordered relative to each other.
        return { result ->
            result.whenHas(
                onConnect = {
                    DyteLogger.debug("DyteHive::onConnect: - ${transport.id}")
                    CoroutineScope(Dispatchers.Default).launch {
                        // Identifies the transport by comparing it with the current send
                        // transport; any other transport is reported as the receive one, using
                        // whatever _recvTransport holds at that moment.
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
                        // Call stats hear about renegotiation only when the transport kind is
                        // known; the SFU is notified either way.
                        hive.callStatsClient.renegotiate(kind.name, it.sdp)
                    }

                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            val obj = media.SessionDescription(
                                Target.SUBSCRIBER,
                                it.type.toString().lowercase(),
                                it.sdp
                            )

                            // Offers go out as renegotiate requests, answers as renegotiate
                            // responses; other description types are dropped without sending.
                            if (it.type == SessionDescriptionType.Offer) {
                                hive.getSfuSocketHandler().renegotitateSessionDescription(
                                    RenegotiateRequest(
                                        transport.id!!,
                                        obj
                                    )
                                )
                            } else if (it.type == SessionDescriptionType.Answer) {
                                hive.getSfuSocketHandler().sendRenegotitateAnswer(
                                    RenegotiateReponse(
                                        obj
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
                    hive.semaphore.acquire()
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            val appData = JSONData(it.appData.eraseType())
                            var paused: Boolean = false
                            var type: ProducerType = ProducerType.Audio
                            when(it.kind) {
                                HiveTrackType.Audio -> {
                                    // With no meta controller the producer is created paused.
                                    paused = hive._controllerContainer?.metaController?.audioPaused ?: true
                                }
                                HiveTrackType.Video -> {
                                    // A video producer is marked as screenshare only when its app
                                    // data says so; otherwise it keeps the Audio default type and
                                    // uses the video paused flag.
                                    if(appData.type == TrackType.ShareScreen){
                                        type = ProducerType.Screenshare
                                        paused = hive._controllerContainer?.metaController?.screensharePaused ?: true
                                    } else {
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

                            hive.socketHandler.createProducer(createProducerReq)
                        } catch (err: Exception) {
                            DyteLogger.error("DyteHive: onproduce rcv error: $err")
                        }
                    }
                },
                onConnectionStateChange = {
                    DyteLogger.debug("DyteHiveLibWebRTC: onConnectionStateChange: $it")
                    val state = transport.connectionState.toString().lowercase()
                    CoroutineScope(Dispatchers.Default).launch {
                        val data = TransportState(state, consuming)
                        hive.socketHandler.sendTransportStateChange(data)
                        // On "failed" the field is cleared and the transport is dropped from call
                        // stats, then a replacement is built with freshly fetched ICE servers. The
                        // transport-state message is sent first, for every state.
                        if (state == "failed") {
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
}

/**
 * Sent to the SFU on every connection state change; state is lowercased and consuming is true for
 * the receive transport.
 */
@Serializable
data class TransportState(val state:String, val consuming: Boolean)
