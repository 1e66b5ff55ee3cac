package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CompletableDeferred

class DyteHive internal constructor(
    private var _controllerContainer: IControllerContainer,
    private val data: DyteRoomParticipants,
) : IDyteHive {

    private var _recvTransport: HiveTransport? = null

    private val consumersToParticipants = HashMap<String, DyteJoinedMeetingParticipant>()

    // Creates the consumers for a remote peer, attaches their tracks to the joined
    // participants, and retries the consumer creations that failed.
    override suspend fun consumePeer(producingPeerId: String) {
        DyteLogger.info("DyteHive::consumePeer::$producingPeerId")
        // Throws kotlin.Error, which is not an Exception, so callers that catch only Exception
        // will not stop it.
        if (_recvTransport == null || _recvTransport!!.closed) {
            throw Error("Receiving transport not connected")
        }
        val deferredConsumers = mutableListOf<CompletableDeferred<HiveConsumer>>()
        try {
            // If this call throws, the failure is logged and the method goes on with an empty
            // list, so nothing is awaited and the retry gets no tasks.
            deferredConsumers.addAll(_recvTransport!!.consumePeer(producingPeerId, emptyMap()))
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: Error on consuming peer", e)
        }

        val retryableTasks = mutableListOf<HiveConsumerCreationTaskException>()
        for (deferred in deferredConsumers) {
            try {
                // Each consumer is awaited on its own, so one failed creation does not stop the
                // others from being attached.
                val consumer = deferred.await()
                val participant = data.joined.find { participant -> participant.id == consumer.peerId }

                participant?.apply {
                    // A missing appData entry or a non-Boolean "screenShare" value counts as
                    // camera or microphone media, not screen share.
                    val isScreenShare = consumer.appData?.get("screenShare") as? Boolean ?: false
                    when (consumer.track.kind) {
                        MediaStreamTrackKind.Video -> {
                            if (isScreenShare) {
                                this@DyteHive.data.joined.find { participant -> participant.id == this.id }
                                    ?.let { dyteParticipant ->
                                        dyteParticipant._screenShareTrack =
                                            consumer.track as VideoStreamTrack
                                        _controllerContainer.participantController.onPeerScreenShareStarted(
                                            dyteParticipant
                                        )
                                    }
                            } else {
                                // A paused consumer counts as muted, and the controller is told
                                // the current state either way.
                                _videoEnabled = !consumer.paused
                                _videoTrack = consumer.track as VideoStreamTrack
                                if (_videoEnabled) {
                                    _controllerContainer.participantController.onPeerVideoUnmuted(
                                        WebSocketConsumerResumedModel(
                                            id
                                        )
                                    )
                                } else {
                                    _controllerContainer.participantController.onPeerVideoMuted(
                                        WebSocketConsumerClosedModel(
                                            id
                                        )
                                    )
                                }
                            }
                        }
                        else -> {
                            // Screen-share audio is skipped: no audio state is set and no mute
                            // event is sent.
                            if (!isScreenShare) {
                                _audioEnabled = !consumer.paused
                                if (_audioEnabled) {
                                    _controllerContainer.participantController.onPeerAudioUnmuted(
                                        WebSocketPeerMuteModel(
                                            id
                                        )
                                    )
                                } else {
                                    _controllerContainer.participantController.onPeerAudioMuted(
                                        WebSocketPeerMuteModel(
                                            id
                                        )
                                    )
                                }
                            }
                        }
                    }
                    // Only consumers whose peerId matches a joined participant are recorded here.
                    consumersToParticipants[consumer.id] = this
                }
                // Runs even when no joined participant matches the consumer.
                initConsumer(consumer)
            } catch (e: Exception) {
                when (e) {
                    is HiveConsumerCreationTaskException -> {
                        // Only creation-task failures are kept for the single retry; other errors
                        // are logged and dropped.
                        retryableTasks.add(e)
                    }
                    else -> {
                        DyteLogger.error("DyteHive: Unknown error on consume peer: $e")
                    }
                }
            }
        }

        // Retrying only once here
        val finalDeferredConsumers = _recvTransport!!.retryFailedConsumerCreationTasks(retryableTasks)
        // A second creation failure is logged and not retried again.
        for (deferred in finalDeferredConsumers) {
            try {
                val consumer = deferred.await()
                initConsumer(consumer)
            } catch (e: Exception) {
                when (e) {
                    is HiveConsumerCreationTaskException -> {
                        DyteLogger.error("DyteHive: Consumer creation failed second time")
                    }
                    else -> {
                        DyteLogger.error("DyteHive: Unknown error on consume peer: $e")
                    }
                }
            }
        }
    }
}
