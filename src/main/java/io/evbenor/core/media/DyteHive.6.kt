package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import media.edge.ConsumerCloseRequest

internal class DyteHive(
    private val data: DyteRoomParticipants,
) : IDyteHive {
    private lateinit var socketHandler: HiveSFUSocketHandler
    private lateinit var _consumers: MutableMap<String, HiveConsumer>
    val producerIdToConsumerIdMap: MutableMap<String, String> = mutableMapOf()
    private lateinit var consumersToParticipants: HashMap<String, DyteJoinedMeetingParticipant>

    private lateinit var _controllerContainer: IControllerContainer
    private var _recvTransport: HiveTransport? = null

    override suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions) {
        // Returns without creating a consumer or touching participant state when there is no
        // receive transport or it is already closed.
        if (_recvTransport == null || _recvTransport!!.closed) return

        DyteLogger.info("DyteHive::handleNewConsumer::")

        try {
            val consumer = _recvTransport!!.consume(hiveConsumerOptions).await()
            // Only a consumer whose peerId matches a joined participant updates that participant
            // and the consumer-to-participant map; initConsumer runs for unmatched consumers too.
            val p = data.joined.firstOrNull { it.id == consumer.peerId }
            p?.let {
                if (consumer.track.kind == MediaStreamTrackKind.Video) {
                    // Only a Boolean true under "screenShare" counts; null appData, a missing key
                    // or any other value falls through to the camera path.
                    if (hiveConsumerOptions.appData?.get("screenShare") == true) {
                        data.joined.firstOrNull { c -> c.id == p.id }?.let {
                            it._screenShareTrack = consumer.track as VideoStreamTrack
                            _controllerContainer.participantController.onPeerScreenShareStarted(it)
                        }
                    } else {
                        // A null paused flag counts as not paused, so the video is marked enabled
                        // and an unmuted event is raised.
                        p._videoEnabled = !(hiveConsumerOptions.paused ?: false)
                        p._videoTrack = consumer.track as VideoStreamTrack

                        if (p._videoEnabled) {
                            _controllerContainer.participantController.onPeerVideoUnmuted(WebSocketConsumerResumedModel(p.id))
                        } else {
                            _controllerContainer.participantController.onPeerVideoMuted(WebSocketConsumerClosedModel(p.id))
                        }
                    }
                } else {
                    // Screen-share audio changes no participant state.
                    if (hiveConsumerOptions.appData?.get("screenShare") == true) {
                        // do nothing here right now
                    } else {
                        p._audioEnabled = !(hiveConsumerOptions.paused ?: false)
                        if (p._audioEnabled) {
                            _controllerContainer.participantController.onPeerAudioUnmuted(WebSocketPeerMuteModel(p.id))
                        } else {
                            _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(p.id))
                        }
                    }
                }

                consumersToParticipants[consumer.id] = p
            }

            initConsumer(consumer)
        } catch (e: Exception) {
            when (e) {
                is HiveConsumerCreationTaskException -> {
                    // Only the first retried task is awaited. A second failure is logged and not
                    // rethrown, and a retried consumer goes through initConsumer without the
                    // participant updates above.
                    val failedTasks = listOf(e)

                    // Retry once, if fails, stop
                    val retryTasks = _recvTransport!!.retryFailedConsumerCreationTasks(failedTasks)
                    val retryTask = retryTasks.first()
                    try {
                        val consumer = retryTask.await()
                        initConsumer(consumer)
                    } catch (e: Exception) {
                        if (e is HiveConsumerCreationTaskException) {
                            DyteLogger.error("DyteHive: Failed to complete consumer creation task again")
                        } else {
                            DyteLogger.error("DyteHive: Unknown error on creating consumer: $e")
                        }
                    }
                }
                else -> DyteLogger.error("DyteHive: Unknown error on creating consumer: $e")
            }
        }
    }

    override suspend fun closeConsumer(consumerId: String, force: Boolean?) {
        DyteLogger.info("DyteHive::closeConsumer::$consumerId")
        closeConsumers(listOf(consumerId), force)
    }

    override suspend fun closeConsumers(
        consumerIds: List<String>,
        force: Boolean?,
    ) {
        DyteLogger.info("DyteHive::closeConsumers::")

        // Ids absent from _consumers are dropped with a log line, so they are never sent to the
        // SFU.
        val filteredConsumerIds =
            consumerIds.filter {
                if (_consumers[it] == null) {
                    DyteLogger.info("DyteHive: CloseConsumer: Consumer Id = $it not found")
                    return@filter false
                }
                return@filter true
            }

        val mutex = Mutex()
        try {
            // An empty list after filtering returns before any request is sent.
            if (filteredConsumerIds.isEmpty()) return
            mutex.withLock {
                // hit the SFU to close all the consumers one time
                socketHandler.closeConsumer(ConsumerCloseRequest(filteredConsumerIds))
            }
        } catch (e: Exception) {
            DyteLogger.info("DyteHive: Error on Closing Consumer: $e")
            // When the close request throws, local consumers stay open unless force is true; with
            // force, the cleanup below runs anyway.
            if (force != true) {
                return
            }
        }

        // once closed, update our consumer-producer map
        for (c in filteredConsumerIds) {
            val consumer = consumers[c]
            val producerId = consumer?.producerId
            producerIdToConsumerIdMap.remove(producerId)
            consumer?.close(closeReason = "Manually closed")
        }
    }

    override suspend fun cleanupConsumers(peerId: String?) {
        DyteLogger.info("DyteHive::cleanupConsumers::$peerId")
        val consumerIds = arrayListOf<String>()
        _consumers.values.forEach {
            // A null peerId selects every consumer; otherwise only those of that peer.
            if (peerId != null) {
                if (it.peerId == peerId) {
                    consumerIds.add(it.id)
                }
            } else {
                consumerIds.add(it.id)
            }
        }

        // Force is true, so local consumers are closed even if the SFU request fails.
        closeConsumers(consumerIds, true)
    }
}
