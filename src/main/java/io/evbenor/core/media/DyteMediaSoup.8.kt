package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.media.Consumer
import io.evbenor.media.DtlsRole
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DyteMediaSoup(
    private val data: DyteRoomParticipants,
    private val consumers: ArrayList<Consumer>,
    private val serialScope: kotlinx.coroutines.CoroutineScope,
    private val callStatsClient: CallStats,
) : IDyteMediaSoupUtils {
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils
    private var onCameraStreamKilled: Boolean = false
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: io.evbenor.webrtc.VideoStreamTrack? = null
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var screenshareProducer: Producer? = null
    private var receiveTransport: Transport? = null

    /**
     * Steps run in order and any exception is logged, not rethrown, so a failure skips every later
     * step, including the stats shutdown.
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

    override fun getSelfTrack(): Pair<Any?, io.evbenor.webrtc.VideoStreamTrack?> {
        return localAudioTrack to localVideoTrack
    }

    override fun switchCamera(deviceId: String?) {
        // The request is ignored unless a local video track exists and is enabled.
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
     * Only the first producer whose id matches is closed and cleared; an unknown id leaves all
     * three untouched.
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

    override fun onCameraStreamKilled() {
        onCameraStreamKilled = true
    }

    /**
     * Events are collected on serialScope, so they are handled one at a time in arrival order;
     * receiveTransport must already be set or this throws.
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
                    // A "connect" event must carry dtlsParameters; they are mapped to the outbound
                    // model, encoded as JSON and reported with the transport id.
                    val dtlsParams = it.`data`!!.get("dtlsParameters") as io.evbenor.media.DtlsParameters
                    val fingerprints = dtlsParams.fingerprints.map { x ->
                        Fingerprint(x.algorithm, x.value)
                    }
                    val role = DtlsRole.value(dtlsParams.role)
                    val params = DtlsParameters(fingerprints, role)
                    controllerContainer.getMediaSoupController().onReceiveTransportConnected(
                        receiveTransport!!.id, Json.encodeToString(params)
                    )
                }

                "close" -> {
                    DyteLogger.info("Mediasoup::recvTransport::close")
                    // On close, every consumer in the shared list is handed to call stats, wrapped
                    // with the flag false.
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

}
