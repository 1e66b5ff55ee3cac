package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.media.Consumer
import io.evbenor.media.Producer
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.readyState

internal class DyteMediaSoup(
  override var enableDebugging: Boolean,
  private var roomName: String
) : IDyteMediaSoupUtils {
  private lateinit var mediaUtils: IDyteMediaUtils

  private val callStatsClient = CallStats()
  private var localAudioTrack: AudioStreamTrack? = null
  private var localVideoTrack: VideoStreamTrack? = null
  private var onCameraStreamKilled = false
  private var micProducer: Producer? = null
  private var cameraProducer: Producer? = null
  private var screenshareProducer: Producer? = null

  private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()
  private val consumers = ArrayList<Consumer>()

  private lateinit var controllerContainer: IControllerContainer

  override suspend fun unmuteSelfAudio(): Boolean {
    DyteLogger.debug("Mediasoup::unmuteSelf")
    // The audio track is created lazily once and reused by later unmutes.
    if (localAudioTrack == null) {
      localAudioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
    }

    // the mic producer is only created once the room is joined
    if (!controllerContainer.selfController._roomJoined) {
      DyteLogger.info("Mediasoup::unmuteSelf::room_not_joined")
      localAudioTrack?.enabled = true;
      return true
    }

    createMicProducer()
    callStatsClient.sendAudioToggleEvent(true)
    localAudioTrack?.enabled = true;
    return true
  }

  override suspend fun muteSelfVideo(): Boolean {
    DyteLogger.debug("Mediasoup::muteSelfVideo")
    if (!controllerContainer.selfController._roomJoined) {
      DyteLogger.debug("Mediasoup::muteSelfVideo::room_not_joined")
      // No producer exists before joining, so disabling and dropping the track is all that is
      // needed.
      localVideoTrack?.enabled = false;
      localVideoTrack = null
      return true
    }

    callStatsClient.sendVideoToggleEvent(false)

    cameraProducer?.let {
      it.close()

      // The controller is told of the close only when it still holds a video produce id.
      controllerContainer.mediaSoupController.getVideoProduceId()?.let { producerId ->
        controllerContainer.mediaSoupController.onProducerClose(producerId)
      }
      localVideoTrack = null
      return true
    }

    localVideoTrack = null
    return true
  }

  override suspend fun unmuteSelfVideo(): Boolean {
    DyteLogger.debug("Mediasoup::unmuteSelfVideo")
    val videoTrack = localVideoTrack

    // An ended WebRTC track can never go live again, so a killed, missing or ended camera track is
    // replaced instead of re-enabled.
    if (onCameraStreamKilled || videoTrack == null || videoTrack.readyState is MediaStreamTrackState.Ended) {
      localVideoTrack = mediaUtils.videoTrack
    }

    // Before the room is joined only the track is enabled; the camera producer and toggle event
    // are left until after joining.
    if (!controllerContainer.selfController._roomJoined) {
      DyteLogger.debug("Mediasoup::unmuteSelfVideo::room_not_joined");
    } else {
      createCameraProducer()
      callStatsClient.sendVideoToggleEvent(true)
    }
    localVideoTrack?.enabled = true

    // Self's video track always follows the local track, including a freshly replaced one.
    controllerContainer.selfController.self._videoTrack = localVideoTrack
    return true
  }

  override suspend fun cleanupConsumers() {
    // iterate over a copy, the list is cleared afterwards
    ArrayList(consumers).forEach {
      // Consumers already closed elsewhere are skipped rather than closed twice.
      if (!it.closed) {
        it.close()
      }
    }

    consumersToParticipants.clear()
    consumers.clear()
    DyteLogger.debug("Mediasoup::cleanupConsumers")
  }

  override suspend fun cleanupProducers(reason: String) {
    cameraProducer?.let {
      it.close("disconnection cleanup")
    }
    micProducer?.let {
      it.close("disconnection cleanup")
    }

    stopShareScreen("disconnection cleanup")

    // Closed producers are not kept after cleanup.
    cameraProducer = null
    micProducer = null
    screenshareProducer = null
  }

  override suspend fun refreshTracks() {
    val utils = controllerContainer.platformUtilsProvider.mediaUtils
    localAudioTrack = utils.createAudioTrack()
    localVideoTrack = utils.createVideoTrack()
  }
}
