package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.DCMessageChunked
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.media.utils.UUIDUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse

internal class DyteHive : IDyteHive {
    private lateinit var serialScope: CoroutineScope

    private lateinit var _controllerContainer: IControllerContainer

    private lateinit var socketHandler: HiveSFUSocketHandler

    private lateinit var callStatsClient: CallStats

    private var localVideoTrack: VideoStreamTrack? = null
    private lateinit var semaphore: Semaphore

    private lateinit var _producers: Map<String, HiveProducer>

    override suspend fun stopShareScreen(reason: String): Boolean =
        withContext(serialScope.coroutineContext) {
            // The semaphore is acquired before the try block, so a failed acquire never leads to a
            // release. It serializes screen share start and stop.
            semaphore.acquire()
            try {
                val screenShareTrack = _controllerContainer.selfController.self._screenShareTrack
                if (screenShareTrack == null) {
                    // With no active screen share track, nothing is closed or emitted and the
                    // caller gets false.
                    return@withContext false
                } else {
                    // The track is cleared before the producer closes, so self no longer reports a
                    // screen share while teardown runs.
                    _controllerContainer.selfController.self._screenShareTrack = null
                    _producers[ProducerType.SCREENSHARE_VIDEO.toString()]?.close(reason)
                    _controllerContainer.platformUtilsProvider.mediaUtils.cleanupScreenshare()

                    _controllerContainer.participantController.onPeerScreenSharedEnded(_controllerContainer.selfController.self as DyteJoinedMeetingParticipant)
                    _controllerContainer.selfController.emitEvent { it.onScreenShareStopped() }
                    return@withContext true
                }
            } finally {
                semaphore.release()
            }
        }

    override suspend fun startShareScreen() {
        withContext(serialScope.coroutineContext) {
            semaphore.acquire()
            try {
                if (getProducers().containsKey(ProducerType.SCREENSHARE_VIDEO.toString())) {
                    DyteLogger.info("DyteHive: Screenshare producer already exists")

                    // An open producer is left alone. A closed one is removed first, so the new
                    // producer does not collide with it under the same key.
                    if (!getProducers()[ProducerType.SCREENSHARE_VIDEO.toString()]?.closed!!) {
                        DyteLogger.info("DyteHive: Screenshare producer already exists and is not closed")
                        return@withContext
                    } else {
                        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
                    }
                }
                _controllerContainer.selfController.screenshareInitInProgress = true

                val stream =
                    _controllerContainer.platformUtilsProvider.mediaUtils.getScreenShareStream(_controllerContainer.selfController)
                if (stream == null) {
                    _controllerContainer.selfController.emitEvent { it.onScreenShareStartFailed() }
                    return@withContext
                }
                val (track, audioTrack) = stream
                _controllerContainer.selfController.self._screenShareTrack = track

                val inputHiveProducerOptions = HiveProducerOptions(
                    track,
                    audioTrack,
                    null,
                    HiveCodecOptions(
                        codec = "VP8", graph = null
                    ),
                    false,
                    null,
                    null,
                    mapOf("screenShare" to true)
                )

                val onDisconnect: () -> Unit = {
                    DyteLogger.info("DyteHive: screen producer disconnected")
                }

                DyteLogger.info("DyteHive: creating screen producer")
                createProducer(
                    ProducerType.SCREENSHARE_VIDEO, inputHiveProducerOptions, onDisconnect
                )
                _controllerContainer.selfController.screenshareInitInProgress = false
                DyteLogger.info("DyteHive: Successfully created screen producer")
            } finally {
                semaphore.release()
            }
        }
    }

    override suspend fun leaveCall() {
        DyteLogger.info("DyteHive::leaveCall::")
        // Local media is muted and the transport is cleaned up before the leave request, whether
        // or not the room was joined.
        muteSelfAudio()
        muteSelfVideo()
        cleanupTransport()
        callStatsClient.stopPingStats()
        callStatsClient.sendDisconnectEvent()
        if (!_controllerContainer.selfController._roomJoined) {
            DyteLogger.info("DyteHive::leaveCall::Room not joined, not sending PeerLeaveRequest")
        } else {
            val request = PeerLeaveRequest(switchTo = false)
            try {
                val peerLeaveResponse: PeerLeaveResponse? = socketHandler.leaveRoom(data = request)
                // A null response counts the same as closed = false and only logs a warning.
                if (peerLeaveResponse?.closed != true) {
                    DyteLogger.warn("DyteHive: Weird state on peer closed, should not happen")
                }
            } catch (e: Exception) {
                DyteLogger.error("DyteHive: Error on sending leave room request: $e")
            }
        }
    }

    override fun switchCamera(deviceId: String) {
        // This does nothing when there is no local video track or when it is disabled.
        if ((localVideoTrack)?.enabled == true) {
            _controllerContainer.platformUtilsProvider.mediaUtils.switchCamera(deviceId)
        }
    }

    override suspend fun produceMedia() {
        TODO("Not yet implemented")
    }

    private fun canPublishAudio(): Boolean {
        // Publishing is never allowed before the room is joined.
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }

        // On Stage permissions
        return if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            true
        } else {
            _controllerContainer.selfController.selfParticipant.permissions.media.canPublishAudio
        }
    }

    private fun canPublishVideo(): Boolean {
        if (!_controllerContainer.selfController._roomJoined) {
            return false
        }
        // On Stage permissions
        return if (_controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR && _controllerContainer.selfController.selfParticipant.stageStatus == StageStatus.ON_STAGE) {
            true
        } else {
            _controllerContainer.selfController.selfParticipant.permissions.media.canPublishVideo
        }
    }

    internal fun sendMessageOverDC(message: DCMessage, channel: DataChannel) {
        val rawMessage = Json.encodeToString(DCMessage.serializer(), message)
        // The limit compares the JSON string's character count, not its encoded byte size. A
        // message of exactly the limit is still sent whole.
        if (rawMessage.length > DataChannelConstants.SUGGESTED_MESSAGE_LIMIT) {
            // Each chunk leaves 200 characters for the DCMessageChunked envelope, so chunks hold
            // 16348 - 200 = 16148 characters.
            val truncated =
                DataChannelConstants.SUGGESTED_MESSAGE_LIMIT - DataChannelConstants.SUGGESTED_MESSAGE_METADATA_SIZE

            // For example, a 40000-character message splits into 16148, 16148 and 7704 characters,
            // giving three parts.
            val splitRawMessages = rawMessage.chunked(truncated)

            val totalParts = splitRawMessages.size
            // Every chunk shares one id and carries the total part count and its index, so the
            // receiver can group and reorder the parts.
            val messageId = UUIDUtils.random
            splitRawMessages.forEachIndexed { index, splitMessage ->
                val chunkedMessage = DCMessageChunked(
                    messageId = messageId,
                    parts = totalParts,
                    index = index,
                    chunk = splitMessage,
                )
                // Send each chunk over the data channel
                channel.send(Json.encodeToString(DCMessageChunked.serializer(), chunkedMessage).toByteArray())
            }
            return
        }

        // If the message is within the limit, send it directly
        channel.send(rawMessage.toByteArray())
    }
}

internal object DataChannelConstants {
    /* data channel internals */
    const val SUGGESTED_MESSAGE_LIMIT = 16348
    const val SUGGESTED_MESSAGE_METADATA_SIZE = 200
}
