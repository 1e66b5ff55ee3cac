package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.Producer
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json

class DyteMediaSoup(
    private val data: DyteRoomParticipants,
    private val callStatsClient: CallStats,
    private val serialScope: CoroutineScope,
) : IDyteMediaSoupUtils {

    private var sendTransport: Transport? = null

    private var micProducer: Producer? = null

    private var cameraProducer: Producer? = null

    /**
     * This must be assigned before the first transport event arrives. Otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer

    // Observes the send transport's events (produce, close, connect and
    // connection state changes) and forwards them to the media soup controller.
    private fun handleProduceTransport() {
        // Events are collected in serialScope by a single collector, so each one is handled to
        // completion before the next, in emission order. The transport must be set before this is
        // called.
        sendTransport!!.observer.onEach {
            when (it.name) {
                "connect" -> {
                    DyteLogger.debug(
                        "Mediasoup::sendTransport::ice_state_connected",
                    )

                    // `!!` and the cast throw if the connect event carries no data or no
                    // dtlsParameters.
                    val dtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val fingerprints = mutableListOf<Fingerprint>()
                    dtlsParameters.let {
                        for (f in it.fingerprints) {
                            fingerprints.add(
                                Fingerprint(
                                    algorithm = f.algorithm,
                                    value = f.value,
                                ),
                            )
                        }
                    }
                    // The library's role is converted to the outbound DtlsRole so the payload
                    // serializes with the socket model.
                    val dtlsRole = DtlsRole.value(dtlsParameters.role)
                    val dtlsParams =
                        io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters(
                            fingerprints, dtlsRole,
                        )
                    // The DTLS parameters go to the controller as a JSON string, keyed by the send
                    // transport id.
                    controllerContainer.mediaSoupController.onSendTransportConnected(
                        sendTransport!!.id,
                        Json.encodeToString(
                            io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters.serializer(),
                            dtlsParams,
                        ),
                    )
                }

                "produce" -> {
                    DyteLogger.debug(
                        "Mediasoup::sendTransport::onProduce",
                    )
                    // A cast of null to the non-null LocalRtpParameters throws, so a produce event
                    // without rtpParameters fails here.
                    val rtpParameters = it.data?.get("rtpParameters") as LocalRtpParameters
                    val codecsList: MutableList<Codec> = mutableListOf()
                    val extensionsList: MutableList<HeaderExtension> = mutableListOf()
                    val encodings: MutableList<Encodings> = mutableListOf()

                    // When rtpParameters.rtcp is null, all three Rtcp fields are null rather than
                    // omitted.
                    val mRtcp = Rtcp(
                        rtpParameters.rtcp?.cname,
                        rtpParameters.rtcp?.reducedSize,
                        rtpParameters.rtcp?.mux,
                    )
                    var codecKind: Any? = null
                    for (codec in rtpParameters.codecs) {
                        val rtcpFeedbackList = mutableListOf<CodecRtcpFeedback>()
                        for (i in codec.rtcpFeedback) {
                            rtcpFeedbackList.add(CodecRtcpFeedback(i.type, i.parameter))
                        }
                        // codecKind is overwritten on each pass, so it always holds the kind of
                        // the codec currently being converted.
                        codecKind = RTCRtpMediaType.value(codec.kind)

                        codecsList.add(
                            Codec(
                                RTCRtpMediaType.value(codec.kind),
                                codec.mimeType,
                                codec.payloadType,
                                codec.clockRate,
                                // FIXME: Audio channels are always 2
                                if (codecKind == "audio") 2 else codec.numChannels,
                                rtcpFeedbackList,
                                CodecParameters(
                                    codec.parameters["x-google-start-bitrate"] as Int?,
                                    codec.parameters["apt"] as Int?,
                                    codec.parameters["profileId"] as Int?,
                                    codec.parameters["packetization-mode"] as Int?,
                                    codec.parameters["level-asymmetry-allowed"] as Int?,
                                    codec.parameters["profile-level-id"] as String?,
                                ),
                                codec.preferredPayloadType,
                            ),
                        )
                    }
                    for (extension in rtpParameters.headerExtension) {
                        extensionsList.add(
                            HeaderExtension(
                                uri = extension.uri,
                                id = extension.id,
                                encrypted = extension.encrypted,
                            ),
                        )
                    }
                    // Null encodings produce an empty list. An encoding with a null ssrc yields
                    // Encodings(null).
                    rtpParameters.encodings?.let {
                        for (e in it) {
                            encodings.add(Encodings(e.ssrc?.toInt()))
                        }
                    }
                    val produceRtpParameter = ConsumerRtpParameters(
                        codecsList,
                        extensionsList,
                        encodings,
                        mRtcp,
                        rtpParameters.mid,
                    )

                    val rtpParametersString = Json.encodeToString(
                        ConsumerRtpParameters.serializer(),
                        produceRtpParameter,
                    )

                    // A missing appData becomes an empty map. The peerId is then the string
                    // "null", because a null value's toString() gives "null".
                    val appData = it.data?.get("appData") ?: mapOf<String, Any?>()

                    appData as Map<*, *>
                    val producerAppData = ConsumerAppData(
                        peerId = appData["peerId"].toString(),
                    )
                    var isScreenShare = false
                    // isScreenShare is set by the key's presence, not its Boolean value. If the
                    // key is absent, screenShare keeps its default from ConsumerAppData.
                    if (appData.containsKey("screenShare")) {
                        producerAppData.screenShare = appData["screenShare"] as Boolean
                        isScreenShare = true
                    }
                    val producerAppDataString = Json.encodeToString(
                        ConsumerAppData.serializer(),
                        producerAppData,
                    )
                    DyteLogger.debug("Mediasoup::produce $appData")

                    // The kind is lowercased before it is sent. A missing kind is sent as "null".
                    val producerId = controllerContainer.mediaSoupController.onProduce(
                        sendTransport!!.id,
                        it.data?.get("kind").toString().lowercase(),
                        rtpParametersString,
                        producerAppDataString,
                        isScreenShare,
                    )

                    // The controller's producer id is sent back on the external observer as a
                    // "returnProduce" event carrying "producerId".
                    sendTransport!!.externalObserver.emit(
                        EmitData(
                            "returnProduce",
                            mapOf(
                                "producerId" to producerId,
                            ),
                        ),
                    )
                }

                "connectionstatechanged" -> {
                    // A missing state is logged as "null".
                    DyteLogger.info(
                        "Mediasoup::sendTransport::status_changed", mapOf(
                            "status" to it.data?.get("state").toString(),
                        )
                    )
                }

                "close" -> {
                    DyteLogger.info("Mediasoup::sendTransport::onClose")

                    // Only producers that exist at close time are registered with call stats.
                    if (micProducer != null) {
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer = ProducerFacade(false, micProducer!!),
                        )
                    }
                    if (cameraProducer != null) {
                        callStatsClient.registerProducerListenerOnTransportClose(
                            producer = ProducerFacade(false, cameraProducer!!),
                        )
                    }
                }

                "producerClose", "newproducer" -> {
                }
            }
        }.launchIn(serialScope)
    }
}
