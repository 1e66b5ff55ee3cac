package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import media.Target
import media.edge.ConsumerToggleRequest
import media.edge.ProducerCloseRequest

class DyteHive internal constructor(
  private val data: DyteRoomParticipants,
  internal val socketHandler: HiveSFUSocketHandler,
  internal val callStatsClient: CallStats,
  internal val serialScope: CoroutineScope,
) : IDyteHive {
  private var _device: HiveDevice? = null
  internal var _recvTransport: HiveTransport? = null
  internal var _sendTransport: HiveTransport? = null
  private lateinit var _controllerContainer: IControllerContainer
  private val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
  private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()



  override suspend fun createWebRtcTransportProd(
    model: WebRtcCreateTransportModel,
    iceServers: List<IceServerData>
  ) {
    // An existing transport is reused only while connected; a disconnected one is replaced.
    if (_sendTransport != null && _sendTransport!!.connected) {
      return
    }

    val iceServersList = arrayListOf<IceServer>()
    // Servers with a missing or blank username are skipped; the ones kept must also carry a
    // credential.
    iceServers.filter { !it.username.isNullOrBlank() }.forEach {
      iceServersList.add(
        IceServer(listOf(it.url), it.username!!, it.credential!!))
    }

    try {
      // If no device has been set, the exception is caught below and no send transport is kept.
      val transport = _device!!
        .createSendTransport(HiveTransportOptions(iceServersList))

      transport.init()

      handleTransport(transport, consuming = false)

      transport.connect()

      callStatsClient.registerProducingTransport(TransportFacade(
        true,
        transport = transport
      ))

      // Only keep the transport once it is fully set up
      _sendTransport = transport
    } catch (error: Exception) {
      DyteLogger.error("DyteHive: Error on creating send transport: $error")
    }

    // After a failure this logs a null ID.
    DyteLogger.debug("DyteHive: Send transport created with ID = ${_sendTransport?.id}")
  }


  override fun handlePauseConsumer(id: String) {
    // Consumer and participant lookups run on the main thread.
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


      val isAudio = consumer.track is AudioStreamTrack

      try {
        val request = ConsumerToggleRequest(id, true)
        // The server request runs on serialScope, and the local pause below does not wait for it.
        serialScope.launch { socketHandler.pauseConsumer(request) }
      } catch (e: Exception) {
        DyteLogger.error("DyteHive: Error on pausing consumer $id: $e")
      }

      serialScope.launch { consumer.pause() }

      // Handle video events, we dont handle audio for now
      if (!isAudio) {
        // Only an explicit true marks screen share; missing appData or key counts as camera video.
        if (consumer.appData?.get("screenShare") == true) {
          // The screen-share end is reported only for a participant still in the joined list.
          val meetingParticipant = data.joined.firstOrNull { it.id == participant.id } ?: return@runOnMainThread
          _controllerContainer.participantController.onPeerScreenSharedEnded(meetingParticipant)
        } else {
          _controllerContainer.participantController.onParticipantVideoMuted(participant)
        }
      }
    }
  }

  override suspend fun cleanupTransport() {
    _sendTransport?.let {
      DyteLogger.info("DyteHive: closing send transport")
      it.close()
    }
    _recvTransport?.let {
      DyteLogger.info("DyteHive: closing receive transport")
      it.close()
    }
    // Both references are cleared even when a transport was never created.
    _sendTransport = null
    _recvTransport = null
  }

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

      // Resume raises events only for video tracks, while pause raises them for any non-audio
      // track.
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
          // The track is set before notifying, so listeners see the new screen-share track.
          meetingParticipant._screenShareTrack = consumer.track as VideoStreamTrack
          _controllerContainer.participantController.onPeerScreenShareStarted(meetingParticipant)
        } else {
          DyteLogger.info("DyteHive::handleResumeConsumer::camTrack")
          _controllerContainer.participantController.onParticipantVideoUnmuted(
            participant, consumer.track as VideoStreamTrack)
        }
      }
    }
  }


  /**
   * Closes the producer on the server with the local offer and passes the server's answer to cb.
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
      // A missing response, a missing description or an unknown SDP type throws here; the error is
      // only logged and cb is not called.
      val response = socketHandler.closeProducer(request)!!
      val description = response.description
      cb(SessionDescription(stringToSessionDescriptionType(description!!.type)!!, description.sdp))
    } catch (e: Exception) {
      DyteLogger.error("DyteHive: Producer close error: $e")
    }
  }

}
