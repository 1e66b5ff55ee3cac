package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.media.Consumer
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.CommonRtpEncodingParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive

internal class DyteMediaSoup(
    override val data: DyteRoomParticipants,
    private val callStatsClient: CallStats,
) : IDyteMediaSoupUtils {

    /**
     * Must be assigned before a screen-share consumer is closed, or handleCloseConsumer throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer

    /*********************** Receive Transport ************************/
    private var receiveTransport: Transport? = null

    /*********************** consumers list ********************/
    private val consumersToParticipants = hashMapOf<String, DyteJoinedMeetingParticipant>()
    private val consumers = ArrayList<Consumer>()

    /*********************** mutex locks ************************/
    private val serialScope = CoroutineScope(Dispatchers.Main.limitedParallelism(1))
    private val consumerMutex = Mutex()

    /**
     * Throws IllegalStateException when peerId matches no joined participant. The many !! below
     * also throw when the server omits a field, so onDone is reached only if every step succeeds.
     */
    suspend fun handleNewConsumerInternal(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        val participantToAddConsumer = webSocketConsumerModel.peerId.let { currPacticipant ->
            this.data.joined.find { currPacticipant == it.id }
        } ?: throw IllegalStateException("Cannot find participant with peerId ${webSocketConsumerModel.peerId}")

        val consumerId = webSocketConsumerModel.id
        val producerId = webSocketConsumerModel.producerId
        val kind = webSocketConsumerModel.kind
        val rtpParameters = webSocketConsumerModel.rtpParameters
        val encodings = rtpParameters.encodings

        val localEncodings: MutableList<CommonRtpEncodingParameters> = mutableListOf()
        // A null encodings list gives an empty localEncodings. Every encoding that is present must
        // carry an ssrc.
        encodings?.forEach { encoding ->
            localEncodings.add(
                CommonRtpEncodingParameters().also { enc ->
                    enc.ssrc = encoding.ssrc!!.toLong()
                },
            )
        }
        DyteLogger.debug(
            "Mediasoup::consumer::initializing",
            mapOf("consumer.kind" to kind, "consumer.producerId" to producerId)
        )

        val localRtpParameters = LocalRtpParameters(
            mid = rtpParameters.mid!!,
            codecs = rtpParameters.codecs!!.map {
                // Any mimeType containing "video" (e.g. "video/VP8") maps to video. Everything
                // else, such as "audio/opus", maps to audio.
                val type = if (it.mimeType!!.contains("video")) {
                    RTCRtpMediaType.RTCRtpMediaTypeVideo
                } else {
                    RTCRtpMediaType.RTCRtpMediaTypeAudio
                }

                val parameters = it.parameters!!

                LocalRtpCodecParameters(
                    kind = type,
                    mimeType = it.mimeType!!,
                    preferredPayloadType = it.preferredPayloadType,
                    clockRate = it.clockRate,
                    numChannels = it.channels,
                    parameters = mutableMapOf(
                        "apt" to JsonPrimitive(parameters.apt),
                        "profileId" to JsonPrimitive(parameters.profileId),
                        "profileLevelId" to JsonPrimitive(parameters.profileLevelId),
                        "packetizationMode" to JsonPrimitive(parameters.packetizationMode),
                        "levelAsymmetryAllowed" to JsonPrimitive(
                            parameters.levelAsymmetryAllowed,
                        ),
                    ),
                    rtcpFeedback = it.rtcpFeedback!!.map { fb ->
                        RtcpFeedback(
                            type = fb.type,
                            parameter = fb.parameter,
                        )
                    }.toMutableList(),
                    payloadType = it.payloadType,
                )
            }.toMutableList(),
            headerExtensions = rtpParameters.headerExtensions!!.map {
                RtpHeaderExtensionParameters(
                    id = it.id,
                    uri = it.uri,
                    encrypt = it.encrypt,
                )
            }.toMutableList(),
            encodings = localEncodings,
            rtcp = LocalRtcpParameters(
                mux = rtpParameters.rtcp!!.mux,
                cname = rtpParameters.rtcp!!.cname!!,
                reducedSize = rtpParameters.rtcp!!.reducedSize!!,
            ),
        )

        // receiveTransport must be set before any consumer arrives, or this throws
        // NullPointerException.
        val consumer = receiveTransport!!.consume(
            consumerId,
            producerId,
            webSocketConsumerModel.peerId,
            kind.let { typeString ->
                RTCRtpMediaType.fromString(type = typeString)
            },
            localRtpParameters,
            mapOf(
                "peerId" to webSocketConsumerModel.appData!!.peerId,
                "screenShare" to webSocketConsumerModel.appData!!.screenShare,
            ),
        )
        // consumers and consumersToParticipants are kept in step by consumer id.
        // handleCloseConsumer removes the entry from both.
        consumers.add(consumer)
        consumersToParticipants[consumerId] = participantToAddConsumer
        DyteLogger.debug(
            "Mediasoup::consumer::initialized",
            mapOf(
                "consumer.kind" to kind,
                "consumer.id" to consumer.id,
                "consumer.peerId" to participantToAddConsumer.id,
            ),
        )
        // Add consumer to callstats call.
        val consumerStats = ConsumerFacade(
            useTcp = false,
            consumer = consumer,
        )
        callStatsClient.registerConsumer(consumerStats)
        // Runs only after the consumer is stored and registered with call stats, never when an
        // earlier step threw.
        onDone()
    }

    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.id
        DyteLogger.debug(
            "Mediasoup::consumer::closing",
            mapOf(
                "consumer.id" to consumerId,
            ),
        )
        // An unknown id is logged as an error and nothing else changes.
        val consumer = consumers.find { currConsumer -> consumerId == currConsumer.id }
        if (consumer == null) {
            DyteLogger.error(
                "Mediasoup::consumer::close::not_found",
                mapOf("consumer.id" to consumerId),
            )
            return
        }
        // The cast throws if appData lacks a String peerId. screenShare falls back to false when
        // it is missing or not a Boolean.
        val consumerAppData = ConsumerAppData(
            peerId = consumer.appData["peerId"] as String,
            screenShare = consumer.appData["screenShare"] as? Boolean ?: false,
        )
        // Only screen-share consumers clear the participant's screen-share track and notify the
        // participant controller. Camera and audio consumers are just dropped from the lists.
        if (consumerAppData.screenShare) {
            val consumedFrom = consumersToParticipants[consumerId] ?: return
            val participant = data.joined.find { currPacticipant ->
                currPacticipant.id == consumedFrom.id
            } ?: return
            participant._screenShareTrack = null
            controllerContainer.participantController.onPeerScreenSharedEnded(participant)
        }
        consumers.remove(consumer)
        consumersToParticipants.remove(consumerId)

        DyteLogger.debug(
            "Mediasoup::consumer::closed",
            mapOf("consumer.id" to consumerId),
        )
    }

    /**
     * Returns at once. The resume runs later on serialScope under consumerMutex, so concurrent
     * resume requests never overlap.
     */
    override fun resumeConsumer(id: String) {
        serialScope.launch {
            consumerMutex.withLock {
                resumeConsumerInternal(id)
            }
        }
    }
}
