package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants,
) : IDyteMediaSoupUtils {
    private val serialScope = CoroutineScope(Dispatchers.Default)

    private lateinit var controllerContainer: IControllerContainer

    private lateinit var mediaUtils: IDyteMediaUtils

    private lateinit var mediaSoupDevice: Device

    private var sendTransport: Transport? = null
    private var cameraProducer: Producer? = null
    private var screenshareProducer: Producer? = null

    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null

    // Serializes producer operations
    private val semaphore = Semaphore(1)


    private suspend fun createCameraProducer() {
        // Copied to a local so the null check smart-casts. A producer that exists but is closed
        // falls through and gets replaced.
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
        // An ended track cannot be produced, so it is replaced with a fresh one from mediaUtils
        // before being published on self.
        if (localVideoTrack?.getReadyState() is MediaStreamTrackState.Ended) {
            this.localVideoTrack = mediaUtils.getVideoTrack()
        }
        controllerContainer.getSelfController().getSelf()._videoTrack = this.localVideoTrack

        DyteLogger.debug("Mediasoup::producer::initializing", mapOf("producer.kind" to "video"))
        val encoding = CommonRtpEncodingParameters()
        encoding.active = true
        encoding.scaleResolutionDownBy = 1.0
        // A single full-resolution encoding, so only one video layer is sent.
        val encodings = listOf(encoding)

        val appData = mapOf(
            "peerId" to customAppData.peerId,
        )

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


        this.cameraProducer?.let { producer ->
            DyteLogger.debug("Mediasoup::producer::initialized", mapOf("producer.kind" to "video", "producer.id" to producer.id))
            val facade = ProducerFacade(false, producer)
            callStatsClient.registerProducer(facade)
        }

    }

    override suspend fun stopShareScreen(reason: String): Boolean {
        // Runs on Dispatchers.Default, and the one-permit semaphore keeps this from overlapping
        // other guarded producer operations.
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                DyteLogger.debug("stopShareScreen()")
                controllerContainer.getSelfController().getSelf()._screenShareTrack = null
                mediaUtils.cleanupScreenshare()

                // If there is no screenshare producer, this returns from the whole withContext
                // block. The self track is already cleared and cleanup has already run, but no
                // close message, producer close, peer notification or stopped event follows.
                controllerContainer.getRoomNodeSocketService().sendMessage(
                    OutboundMeetingEventType.CLOSE_PRODUCER, JsonObject(
                        mapOf("producerId" to JsonPrimitive(screenshareProducer?.id ?: return@withContext))
                    )
                )
                screenshareProducer?.close(reason)
                controllerContainer.getParticipantController()
                    .onPeerScreenSharedEnded(controllerContainer.getSelfController().getSelf() as DyteJoinedMeetingParticipant)

                controllerContainer.getSelfController().emitEvent { it.onScreenShareStopped() }
                return@withPermit
            }
        }
        // Returns true on every path, including when no producer existed.
        return true
    }

    override suspend fun muteSelfAudio(): Boolean {
        DyteLogger.debug("Mediasoup::muteSelf")
        // The toggle event is reported only after the room is joined. The track is disabled either
        // way, and a null track is skipped.
        if(controllerContainer.getSelfController()._roomJoined){
            callStatsClient.sendAudioToggleEvent(false)
        }
        localAudioTrack?.setEnabled(false)
        return true
    }

}
