package io.evbenor.core.media

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.webrtc.VideoStreamTrack

/** The mediasoup engine over the room node: one send and one receive transport of the router. */
internal interface IDyteMediaSoupUtils : IDyteSFUUtils {
    val data: DyteRoomParticipants

    var enableDebugging: Boolean

    fun init(controllerContainer: IControllerContainer)

    suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel)

    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)

    /** onDone runs once the consumer is made, so that the room node's message can be answered. */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)

    fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel)

    fun resumeConsumer(id: String)

    suspend fun connectCameraTransport()

    suspend fun connectAudioTransport(id: String)

    suspend fun handleCloseProducer(id: String?)

    fun onCameraStreamKilled()

    fun getSelfTrack(): Pair<Any?, VideoStreamTrack?>
}
