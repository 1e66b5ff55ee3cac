package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.media.Device
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal class DyteMediaSoup(
    private val data: DyteRoomParticipants,
    private val callStatsClient: CallStats,
    private val semaphore: Semaphore,
    private val serialScope: CoroutineScope,
) : IDyteMediaSoupUtils {
    private var receiveTransport: Transport? = null

    private var sendTransport: Transport? = null

    private lateinit var controllerContainer: IControllerContainer

    private lateinit var mediaUtils: IDyteMediaUtils

    private lateinit var mediaSoupDevice: Device

    private var screenshareProducer: Producer? = null

    override suspend fun startShareScreen() {
        // Runs on the serial scope and holds the shared semaphore, so screenshare start never
        // overlaps other media steps that take the same permit.
        withContext(serialScope.coroutineContext) {
            semaphore.withPermit {
                val producer = screenshareProducer

                // Only an existing, still-open producer blocks; a closed one is replaced.
                if (producer?.closed == false) {
                    DyteLogger.error(
                        "MediasoupCamera producer already exists and is open",
                    )
                    return@withPermit
                }

                if (sendTransport == null) {
                    DyteLogger.error("Mediasoup::producer::Send transport is null")
                    return@withPermit
                }

                if (controllerContainer.selfController
                        .screenshareInitInProgress
                ) {
                    DyteLogger.debug(
                        "DyteCommonMediaUtils::getScreenshareStream::screenshare already initialized",
                    )
                    return@withPermit
                }
                // Set before awaiting the capture stream, so a second call made meanwhile returns
                // at the check above.
                controllerContainer.selfController
                    .screenshareInitInProgress = true

                val screenshareStream =
                    mediaUtils.getScreenShareStream(
                        controllerContainer.selfController,
                    )
                // No stream: listeners get a start-failed event and nothing is produced.
                if (screenshareStream == null) {
                    controllerContainer.selfController
                        .emitEvent { it.onScreenShareStartFailed() }
                    return@withPermit
                }
                val (videoTrack, videoStream) = screenshareStream
                val peerId = controllerContainer.metaController.peerId

                val appData = ConsumerAppData(false, peerId)

                val self = controllerContainer.selfController.self
                self._screenShareTrack = videoTrack

                DyteLogger.warn(
                    "Mediasoup::producer::initializing",
                    mapOf("producer.kind" to "video", "screenshare" to "true"),
                )

                val producerInternal =
                    sendTransport!!.produce(
                        videoTrack,
                        videoStream,
                        codec =
                            mediaSoupDevice
                                .rtpCapabilities()
                                ?.codecs
                                ?.first {
                                    // If capabilities or codecs are null the codec is null; if a
                                    // list exists without VP8, first throws
                                    // NoSuchElementException.
                                    it.mimeType.lowercase() == "video/vp8"
                                },
                        appData =
                            mapOf(
                                "screenShare" to true,
                                "peerId" to appData.peerId,
                            ),
                        source = "",
                    )

                // Stored before events fire, so a start triggered from a listener sees an open
                // producer and returns.
                this@DyteMediaSoup.screenshareProducer = producerInternal
                controllerContainer.participantController
                    .onPeerScreenShareStarted(
                        controllerContainer.selfController.self,
                    )

                controllerContainer.selfController.emitEvent { it.onScreenShareStarted() }
                DyteLogger.debug(
                    "Mediasoup::producer::initialized screenshare",
                    mapOf(
                        "producer.kind" to "video",
                        "producer.id" to producerInternal.id,
                    ),
                )
                // Stats are registered only for a producer that was created.
                callStatsClient.registerProducer(
                    ProducerFacade(false, producerInternal),
                )
                controllerContainer.selfController
                    .screenshareInitInProgress = false
            }
        }
    }

    override suspend fun cleanupTransport() {
        // Both transports are closed before the references are dropped; a null one is skipped.
        receiveTransport?.close()
        sendTransport?.close()

        receiveTransport = null
        sendTransport = null
    }
}
