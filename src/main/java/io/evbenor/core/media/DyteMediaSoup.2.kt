package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsParameters
import io.evbenor.media.DtlsRole
import io.evbenor.media.IceCandidate
import io.evbenor.media.IceCandidateType
import io.evbenor.media.IceParameters
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.webrtc.IceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
    private val serialScope: CoroutineScope
) : IDyteMediaSoupUtils {
    /**
     * Must be set before produceMedia, which reads the self and meta controllers.
     */
    private lateinit var controllerContainer : IControllerContainer

    /**
     * Must be initialised before createWebRtcTransportProd runs, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaSoupDevice : Device
    private var sendTransport : Transport? = null

    private val consumerMutex = Mutex()

    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {
        val id = model.id ?: throw IllegalArgumentException("Cannot create prod transport because id is null")

        // get ice servers in proper format, only turn servers have username and password
        val correctIceServers = iceServers.filter { !it.username.isNullOrBlank() }
            .map { IceServer(listOf(it.url), it.username!!, it.credential!!) }

        // Missing ICE fields throw NullPointerException here, before any transport is created.
        val iceParameters = IceParameters(
            usernameFragment = model.iceParameters!!.usernameFragment!!,
            password = model.iceParameters!!.password!!,
            iceLite = model.iceParameters!!.iceLite!!
        )

        // A candidate with a tcpType gets transport "tcp"; one without gets "udp", whatever its
        // protocol field says.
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

        // Missing fingerprints give an empty list, but the DTLS role below is still required.
        val dtlsParams = model.dtlsParameters?.fingerprints?.map {
            val value = it.value!!
            DtlsFingerprint(it.algorithm!!, value)
        } ?: emptyList()

        val dtlsParameters = DtlsParameters(
            role = DtlsRole.fromString(model.dtlsParameters!!.role!!),
            fingerprints = dtlsParams
        )

        DyteLogger.debug("Mediasoup::sendTransport::initializing")

        sendTransport = mediaSoupDevice.createSendTransport(
            id = id,
            iceParameters = iceParameters,
            iceCandidates = iceCandidates,
            dtlsParameters = dtlsParameters,
            iceServers = correctIceServers
        )

        DyteLogger.debug("Mediasoup::sendTransport::initialized")
        // Call stats register the transport only when one was created.
        sendTransport?.let {
            callStatsClient.registerProducingTransport(
                TransportFacade(
                    isRecv = false,
                    wrapped = it
                )
            )
        }

        // sendTransport is assigned before these run.
        handleProduceTransport()
        produceMedia()
    }

    override suspend fun produceMedia() {
        DyteLogger.debug("Mediasoup::produceMedia")
        // Video and audio are checked separately, so either one can be produced without the other.
        if (controllerContainer.selfController.canPublishVideo() &&
            DyteUtils.getSupportsVideoProduction(controllerContainer.metaController.meetingType))
            connectCameraTransport()

        if (controllerContainer.selfController.canPublishAudio() &&
            DyteUtils.getSupportsAudioProduction(controllerContainer.metaController.meetingType))
            connectAudioTransport("")
        else
            return
    }

    /**
     * Handling runs on serialScope under consumerMutex, so only one consumer is set up at a time.
     * A failure is only logged, and nothing here calls onDone on that path.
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

}
