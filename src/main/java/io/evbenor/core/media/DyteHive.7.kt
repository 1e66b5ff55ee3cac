package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.utils.DyteUtils
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.runBlocking

/**
 * Produces and consumes media through Hive producers and consumers, keyed by string id, and holds
 * the local audio and video tracks.
 */
class DyteHive : IDyteHive {
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null

    // Maps the consumer ids to the actual consumer objects
    private val _consumers = mutableMapOf<String, HiveConsumer>()

    private val _producers = mutableMapOf<String, HiveProducer>()

    // Maps consumerId to a Participant object
    private val consumersToParticipants =  hashMapOf<String, DyteJoinedMeetingParticipant>()

    /**
     * Must be set before any share or refresh call; reading a lateinit property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _controllerContainer: IControllerContainer

    override suspend fun cleanupConsumers() {
        DyteLogger.info("DyteHive::cleanupConsumers::")
        // Closes from a snapshot so the map can change while consumers are closing.
        val consumersCopy = ArrayList(_consumers.values)
        consumersCopy.forEach {
            if (!it.closed) {
                it.close("disconnection cleanup")
            }
        }
        // All consumer maps are cleared together, so no lookup outlives its consumer.
        _consumers.clear()
        consumersToParticipants.clear()
        producerIdToConsumerIdMap.clear()
        DyteLogger.info("DyteHive::cleanupConsumers")
    }

    override suspend fun cleanupProducers(reason: String?) {
        DyteLogger.info("DyteHive::cleanupProducers::")
        val producersCopy = ArrayList(_producers.values)
        producersCopy.forEach {
            if (!it.closed) {
                // Screen-share producers are stopped through stopShareScreen rather than closed
                // one by one; a null reason falls back to "disconnection cleanup".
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

    override suspend fun refreshTracks() {
        DyteLogger.info("DyteHive::refreshTracks::")
        localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
        localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
    }

    override suspend fun shareCam(videoTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive::shareCam::")
        // A null track or a meeting type that cannot produce video makes this a no-op.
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
                // An open camera producer gets the new track and is resumed, so no second CAM
                // producer is created.
                producer.replaceTrack(videoTrack)
                resumeCam()
                return
            } else {
                // A closed producer is removed first so a fresh one can take its place.
                removeProducer(producer.id, null)
            }
        }
        // A single active encoding at full resolution (scaleResolutionDownBy 1.0).
        val encodings = listOf(
            CommonRtpEncodingParameters().also {
                it.active = true
                it.scaleResolutionDownBy = 1.0
            }
        )
        val codec = HiveCodecOptions("VP8", null)
        // "screenShare" false keeps cleanupProducers on the plain close path for this producer.
        val appData = mapOf("screenShare" to false)
        // Throws if the platform has no video stream.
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
        // The disconnect callback is not suspending, so removal is run with runBlocking.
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
        val self = _controllerContainer.selfController.self
        self._videoEnabled = true
        self._videoTrack = localVideoTrack
        _controllerContainer.selfController.emitEvent { it.onVideoUpdate(true) }
    }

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
        // No encodings are passed for screen-share video.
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
        // Screen-share audio is optional; without it only the video producer is created.
        if (audioTrack == null) {
            return
        }
        val encodings = listOf(
            CommonRtpEncodingParameters().also {
                // Gives screen-share audio a bitrate priority of 4.0.
                it.bitratePriority = 4.0
            }
        )
        val codec = HiveCodecOptions("opus", null)
        // Tagged as screen share so cleanupProducers routes it through stopShareScreen too.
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
        // Screen-share audio does nothing on disconnect.
        val audioOnDisconnect = {}
        createProducer(
            ProducerType.SCREENSHARE_AUDIO,
            audioOptions,
            audioOnDisconnect
        )
    }

    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        DyteLogger.info("DyteHive: shareMic")
        // A null track or a meeting type that cannot produce audio makes this a no-op.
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
                // An open mic producer gets the new track and is resumed instead of being
                // recreated.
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

}
