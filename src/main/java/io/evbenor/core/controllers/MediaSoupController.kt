package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The mediasoup engine's signalling with the room node. When media starts it asks for the router's
 * RTP capabilities (answered as ROUTER_CAPABILITY) and for a receive and a send transport (each
 * answered as CREATE_TRANSPORT), and hands them to the engine; the engine then reports its
 * transports' DTLS parameters and its producers here. NEW_CONSUMER and CLOSE_CONSUMER reach the
 * engine from the room-node socket, RESUME_CONSUMER and PRODUCER_CLOSED from its own and self's
 * listeners.
 */
internal class MediaSoupController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    private val socket get() = controllerContainer.roomNodeSocketService
    private val mediaSoup get() = controllerContainer.sfuUtils as IDyteMediaSoupUtils

    @Volatile
    private var videoProducerId: String? = null

    /**
     * Sets the engine up on new transports, in the background; making the send transport produces
     * self's camera and microphone. Called once self is in the room, and again when a socket comes
     * back to it.
     */
    fun connectMedia() {
        serialScope.launch { setupTransports() }
    }

    private suspend fun setupTransports() {
        videoProducerId = null
        try {
            val capabilities: RouterCapabilitiesModel =
                socket.sendMessageParsed(OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES, null)
            mediaSoup.loadRouterRtpCapabilities(capabilities)
            val iceServers = controllerContainer.apiClient.getICEServers().iceServers
            mediaSoup.createWebRtcTransportRecv(createTransport(producing = false), iceServers)
            mediaSoup.createWebRtcTransportProd(createTransport(producing = true), iceServers)
        } catch (e: Exception) {
            DyteLogger.error("MediaSoupController::setupTransports::failed", e)
        }
    }

    private suspend fun createTransport(producing: Boolean): WebRtcCreateTransportModel =
        socket.sendMessageParsed(
            OutboundMeetingEventType.CREATE_WEBRTC_TRANSPORT,
            buildJsonObject {
                put("producing", producing)
                put("consuming", !producing)
            }
        )

    suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String) =
        connectTransport(transportId, dtlsParameters)

    suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) =
        connectTransport(transportId, dtlsParameters)

    private suspend fun connectTransport(transportId: String, dtlsParameters: String) {
        val connected: WebSocketConnectTransportModel = socket.sendMessageParsed(
            OutboundMeetingEventType.CONNECT_WEBRTC_TRANSPORT,
            buildJsonObject {
                put("transportId", transportId)
                put("dtlsParameters", Json.parseToJsonElement(dtlsParameters))
            }
        )
        DyteLogger.debug("MediaSoupController::transport connected::${connected.id}")
    }

    /** Returns the id the room node gave the producer; self's camera producer's is kept. */
    suspend fun onProduce(
        transportId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        isScreenShare: Boolean,
    ): String {
        val producer: WebSocketProducerConnectModel = socket.sendMessageParsed(
            OutboundMeetingEventType.PRODUCE,
            buildJsonObject {
                put("transportId", transportId)
                put("kind", kind)
                put("rtpParameters", Json.parseToJsonElement(rtpParameters))
                put("appData", Json.parseToJsonElement(appData))
                // The mic is produced while muted too, its track off: the room keeps the peer muted.
                put("paused", kind == "audio" && !isScreenShare && !controllerContainer.selfController.self.audioEnabled)
            }
        )
        if (kind == "video" && !isScreenShare) videoProducerId = producer.id
        return producer.id
    }

    fun getVideoProduceId(): String? = videoProducerId

    suspend fun onProducerClose(producerId: String) {
        socket.sendMessage(
            OutboundMeetingEventType.CLOSE_PRODUCER,
            buildJsonObject { put("producerId", JsonPrimitive(producerId)) }
        )
        if (videoProducerId == producerId) videoProducerId = null
    }

    fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel) {
        DyteLogger.debug(
            "MediaSoupController::onNewConsumer",
            mapOf("consumer.id" to webSocketConsumerModel.id, "peerId" to webSocketConsumerModel.peerId)
        )
    }
}
