package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each mute/unmute returns false if anything inside throws and true otherwise. Local tracks are
 * created lazily on the first unmute and kept for later calls.
 */
internal class DyteHive : IDyteHive {
    private var localAudioTrack: AudioStreamTrack? = null
    private var localVideoTrack: VideoStreamTrack? = null
    private val callStatsClient: CallStats
    private val serialScope: CoroutineScope
    private val _producers: MutableMap<String, HiveProducer>
    private lateinit var _controllerContainer: IControllerContainer

    override fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?> {
        return Pair(localAudioTrack, localVideoTrack)
    }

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
            // Self state and listeners are updated whether or not the room is joined.
            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(false) }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self as DyteMeetingParticipant)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on muting self audio", exception)
            return false
        }
        return true
    }

    override suspend fun unmuteSelfAudio(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive: unmuteSelfAudio")
        try {
            if (localAudioTrack == null) {
                localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            }

            // The track is enabled even when publishing is not allowed, so local capture runs
            // without a producer.
            localAudioTrack!!.setEnabled(true)

            if (canPublishAudio()) {
                // Whether a producer exists is looked up by the ProducerType name. Once it exists,
                // a later unmute resumes it instead of creating another.
                if (!_producers.containsKey(ProducerType.MIC.toString())) {
                    // The producer is created on serialScope and not awaited, so this method
                    // returns true and reports audio enabled before the mic producer exists. A
                    // failure inside shareMic does not reach the catch below.
                    serialScope.launch { shareMic(localAudioTrack) }
                } else {
                    resumeMic()
                }
                // The toggle event is sent only when a producer was created or resumed.
                callStatsClient.sendAudioToggleEvent(true)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Not allowed to publish, skipping mic producer create/resume")
            }

            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.selfController.emitEvent { it.onAudioUpdate(true) }
            _controllerContainer.participantController.onAudioUpdate(_controllerContainer.selfController.self as DyteMeetingParticipant)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on unmuting self audio", exception)
            return false
        }
        return true
    }

    override suspend fun muteSelfVideo(): Boolean {
        io.evbenor.core.observability.DyteLogger.info("DyteHive::muteSelfVideo::")
        try {
            // The cam producer only exists once the room is joined
            if (_controllerContainer.selfController._roomJoined) {
                pauseCam()
                callStatsClient.sendVideoToggleEvent(false)
            } else {
                io.evbenor.core.observability.DyteLogger.info("DyteHive: Room not joined, not pausing cam producer")
                // Before joining there is no producer to pause, so the local track is disabled
                // directly.
                localVideoTrack?.setEnabled(false)
            }
            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.selfController.emitEvent { it.onVideoUpdate(false) }
            _controllerContainer.participantController.onVideoUpdate(_controllerContainer.selfController.self as DyteMeetingParticipant)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on muting self video", exception)
            return false
        }
        return true
    }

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
            // Self points at the current track, which may have just been created above.
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.emitEvent { it.onVideoUpdate(true) }
            _controllerContainer.participantController.onVideoUpdate(_controllerContainer.selfController.self as DyteMeetingParticipant)
        } catch (exception: Exception) {
            io.evbenor.core.observability.DyteLogger.error("DyteHive: Error on unmuting self video", exception)
            return false
        }
        return true
    }

}
