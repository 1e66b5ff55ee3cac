package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import java.util.ArrayList
import java.util.HashMap

internal class DyteMediaSoup(
    private val callStatsClient: CallStats,
    private val data: DyteRoomParticipants
) : IDyteMediaSoupUtils {
    // Not a javascript object, the MediaSoup Device class
    private lateinit var mediaSoupDevice: Device

    /**
     * Both must be assigned before any transport call, since reading a lateinit early throws.
     */
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    private var sendTransport: Transport? = null

    private var cameraProducer: Producer? = null
    private var micProducer: Producer? = null

    private val consumers: ArrayList<Consumer> = ArrayList()
    /**
     * Keyed by consumer id, matching the ids in consumers.
     */
    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()

    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null

    private fun resumeConsumerInternal(id: String) {
        val consumer = consumers.firstOrNull { consumer -> consumer.id == id }

        if (consumer == null) {
            DyteLogger.error(
                "Mediasoup::resumeConsumer::consumer not found",
                mapOf("consumer.id" to id)
            )

            return
        }

        // A consumer with no mapped participant is skipped, so its track is never attached.
        val participant = consumersToParticipants[id]
        if (participant == null) {
            DyteLogger.warn(
                "Mediasoup::resumeConsumer::corresponding participant not found",
                mapOf("consumer.id" to id)
            )

            return
        }

        // Only video consumers are handled here. An audio consumer is found and checked, then
        // nothing else happens.
        if (consumer.track !is AudioStreamTrack) {
            // video
            val isScreenShare = consumer.appData["screenShare"] as? Boolean == true
            if (isScreenShare) {
                participant._screenShareTrack = consumer.track as VideoStreamTrack
                controllerContainer.participantController.onPeerScreenShareStarted(participant)
            } else {
                participant._videoTrack = consumer.track as VideoStreamTrack
                participant._videoEnabled = (consumer.track as VideoStreamTrack).enabled
                controllerContainer.participantController.onVideoUpdate(participant)
            }
        }
    }

    override suspend fun connectCameraTransport() {

        // Both the meeting's publish right and the device camera permission are needed, otherwise
        // nothing is produced.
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

    private suspend fun enableCamImpl() {
        // Errors are logged and swallowed, so callers never see a failed camera start.
        try {
            if (cameraProducer != null) {
                return DyteLogger.warn(
                    "Mediasoup::producer::producer_exist",
                    mapOf("kind" to "video")
                )
            }

            if (mediaSoupDevice.loaded.not()) {
                return DyteLogger.error("Mediasoup::producer::device_not_loaded")
            }

            if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)) {
                return DyteLogger.error(
                    "Mediasoup::producer::cannot_produce",
                    mapOf("kind" to "video")
                )
            }

            // With self video off, no producer is made, and a later call that finds video on will
            // build it then.
            if (controllerContainer.selfController.self._videoEnabled.not()) {
                return DyteLogger.debug("Mediasoup::producer::video_disabled")
            }

            // An existing track is reused as it is. Only a newly fetched track is forced on.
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
                // The track is created even when self audio is off. It starts muted and the
                // producer is still made, so unmuting needs no new producer.
                localAudioTrack?.enabled =
                    controllerContainer.selfController.self._audioEnabled
            }

            createMicProducer()
        } catch (error: Exception) {
            DyteLogger.error(
                "Mediasoup::producer::error",
                mapOf("kind" to "audio", "stack" to error.stackTraceToString())
            )
            // Any failure above, including a null audioStream in createMicProducer, leaves the
            // local audio track disabled so it is not left capturing with no producer.
            localAudioTrack?.enabled = false
        }
    }

    private suspend fun createMicProducer() {
        if (sendTransport == null || localAudioTrack == null) {
            return DyteLogger.error(
                "Mediasoup::producer::Send transport or local audio track is null"
            )
        }

        // Publish rights are checked again here, since they may have changed since
        // connectAudioTransport checked them.
        if (!controllerContainer.selfController.canPublishAudio()) {
            return DyteLogger.warn(
                "Mediasoup::producer::produce_not_permitted",
                mapOf("kind" to "audio")
            )
        }

        if (micProducer != null) {
            return DyteLogger.debug(
                "Mediasoup::producer::already_exists"
            )
        }

        val consumerAppData = ConsumerAppData(
            screenShare = false,
            peerId = controllerContainer.metaController.peerId
        )
        DyteLogger.debug(
            "Mediasoup::producer::initializing"
        )

        // A null audioStream throws here. The caller's catch logs it.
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
            val producer = ProducerFacade(
                isVideo = false,
                producer = producer
            )
            // The producer is reported to call stats as audio only once produce returns non-null.
            callStatsClient.registerProducer(producer)
        }
    }
}
