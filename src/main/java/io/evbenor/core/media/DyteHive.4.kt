package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import media.edge.ProducerToggleRequest

/*
*
* The core media engine for WebRTC based audio/video
* */
class DyteHive(
    private val data: DyteRoomParticipants,
    private val socketHandler: HiveSFUSocketHandler,
    val callStatsClient: CallStats,
) : IDyteHive {

    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()

    /**
     * A plain Job, not a SupervisorJob, so an exception in any coroutine launched here cancels the
     * whole scope, including every consumer observer.
     */
    private val serialScope = CoroutineScope(Job())

    internal val _consumers: MutableMap<String, HiveConsumer> = mutableMapOf()
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    private lateinit var _controllerContainer: IControllerContainer

    override suspend fun resumeCam() {
        DyteLogger.info("DyteHive::resumeCam::")

        val producer = producers[ProducerType.CAM.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeCam: could not find cam producer")
            return
        }

        // Unlike resumeMic, there is no already-resumed check here, so every call sends a toggle
        // request.
        producer.resume()
        socketHandler.toggleProducer(
            ProducerToggleRequest(
                producer.id,
                false
            )
        )
    }

    override suspend fun pauseMic() {
        DyteLogger.info("DyteHive::pauseMic::")

        val producer = producers[ProducerType.MIC.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseMic: could not find mic producer")
            return
        }
        // Keeps pauseMic idempotent: an already paused mic sends no second toggle request.
        if (producer.paused) {
            DyteLogger.info("DyteHive: PauseMic: mic producer already paused")
            return
        }

        // Pause locally first, then signal the server; true in the request means paused.
        producer.pause()
        socketHandler.toggleProducer(
            ProducerToggleRequest(
                producer.id,
                true
            )
        )
    }

    override suspend fun resumeMic() {
        DyteLogger.info("DyteHive: ResumeMic")
        val producer = producers[ProducerType.MIC.toString()]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeMic: could not find mic producer")
            return
        }
        // Same guard as pauseMic, so a repeated resume sends no request.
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

    override fun disableCam() {
        DyteLogger.info("DyteHive::disableCam::")

        removeProducer(ProducerType.CAM.toString(), null)
    }

    override fun disableMic() {
        DyteLogger.info("DyteHive::disableMic::")

        removeProducer(ProducerType.MIC.toString(), null)
    }

    override fun disableScreenShare() {
        DyteLogger.info("DyteHive::disableScreenShare::")

        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
        // Screen share runs as two producers, video and audio, and both are removed.
        removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)
    }

    override suspend fun replaceTrack(type: String, track: MediaStreamTrack) {
        DyteLogger.info("DyteHive::replaceTrack::$track")
        // Producers are keyed by the ProducerType string, such as ProducerType.CAM.toString().
        val producer = _producers[type]

        if (producer == null) {
            DyteLogger.info("DyteHive: ReplaceTrack: Producer type = $type not found")
            return
        }
        producer.replaceTrack(track)
        DyteLogger.info("DyteHive: Track replaced with id = ${track.id} on producer ${type}")
    }

    private fun handleConsumer(consumer: HiveConsumer){

        DyteLogger.info("DyteHive::handleConsumer::${consumer.kind.name}")
        consumer.observer.onEach {
            // Only "close" events are acted on; every other event name is ignored.
            when (it.eventName) {
                "close" -> {
                    handleCloseConsumer(consumer.id)
                }
            }
        }.launchIn(serialScope)
    }

    private fun handleCloseConsumer(consumerId: String) {
        val consumer = _consumers[consumerId]
        if (consumer == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No consumer found for $consumerId")
            return
        }
        val appData = consumer.appData
        val participant = consumersToParticipants[consumerId]

        // Without a mapped participant, no mute or screen-share end can be reported.
        if (participant == null) {
            DyteLogger.warn("DyteHive::handleCloseConsumer::No participant found for consumer id $consumerId")
            return
        }

        // Only a Boolean true marks screen share; a missing appData, a missing key or any other
        // value is treated as a camera or mic consumer.
        if (appData?.get("screenShare") == true) {
            // A closed screen-share audio consumer reports nothing to the controllers; only the
            // video one ends the share.
            if (consumer.kind == MediaStreamTrackKind.Video) {
                // The participant is looked up again among the currently joined ones; if it has
                // already left, nothing is reported.
                val joinedParticipant = _controllerContainer.participants.joined.find { it.id == participant.id }
                    ?: return
                joinedParticipant.set_screenShareTrack(null)
                _controllerContainer.participantController.onPeerScreenSharedEnded(joinedParticipant)
            }
        } else {
            if (consumer.kind == MediaStreamTrackKind.Video) {
                _controllerContainer.participantController.onParticipantVideoMuted(participant)
            } else {
                _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(participant.id))
            }
        }
        // Both maps are cleared only after the controllers have been notified.
        _consumers.remove(consumer.id)
        consumersToParticipants.remove(consumerId)
    }

    private fun initConsumer(consumer: HiveConsumer?) {
        if (consumer == null) return
        DyteLogger.info("DyteHive::initConsumer::${consumer.kind.name}")

        // Call-stats registration runs asynchronously and does not block storing the consumer.
        serialScope.launch {
            callStatsClient.registerConsumer(ConsumerFacade(true, consumerWrapper = consumer))
        }

        handleConsumer(consumer)
        _consumers[consumer.id] = consumer
        producerIdToConsumerIdMap[consumer.producerId] = consumer.id
    }
}
